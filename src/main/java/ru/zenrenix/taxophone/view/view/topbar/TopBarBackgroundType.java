/*
 * Backgrounds the top bar can use, each holding a color resource id that getColor returns.
 */
package ru.zenrenix.taxophone.view.view.topbar;

import androidx.annotation.ColorRes;

import ru.zenrenix.taxophone.R;

public enum TopBarBackgroundType {
    WHITE(R.color.white);

    @ColorRes
    private final int color;

    TopBarBackgroundType(@ColorRes int color) {
        this.color = color;
    }

    @ColorRes
    public int getColor() {
        return color;
    }
}
