package ru.zenrenix.taxophone.utils;

import android.content.res.Resources;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * The height of the device's screen, in pixels.
     */
    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
