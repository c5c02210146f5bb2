package ru.zenrenix.taxophone.utils.animation_utils;

import android.content.res.Resources;
import android.view.View;

public final class ViewAnimations {

    private static final int PADDING_OFFSET_DP = 16;

    private ViewAnimations() {
    }

    /**
     * Hides a view before it is animated in.
     */
    public static void prepareView(View view) {
        view.animate().cancel();
        view.setAlpha(0f);
    }

    /**
     * Shows a view at once, as it stands after an enter animation.
     */
    public static void restoreView(View view) {
        view.animate().cancel();
        view.setAlpha(1f);
        view.setTranslationY(0f);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * The room, in pixels, kept between the map's content and the panels over it.
     */
    public static int getPaddingOffset() {
        return Math.round(PADDING_OFFSET_DP * Resources.getSystem().getDisplayMetrics().density);
    }
}
