package ru.zenrenix.taxophone.utils.animation_utils;

import android.content.res.Resources;
import android.view.View;

public final class ViewAnimations {

    private static final int PADDING_OFFSET_DP = 16;
    private static final long FADE_DURATION = 200L;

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

    /**
     * Fades a view in, made visible first, or out, after which it is gone and leaves its room to
     * the others; then runs endAction, which may be null.
     */
    public static void animateVisibility(View view, boolean visible, Runnable endAction) {
        fadeTo(view, visible, View.GONE, endAction);
    }

    /**
     * Fades a view in or out like animateVisibility, but a view faded out keeps its room in the
     * layout.
     */
    public static void fade(View view, boolean visible, Runnable endAction) {
        fadeTo(view, visible, View.INVISIBLE, endAction);
    }

    /**
     * Shows or hides a view at once, ending any animation it had, then runs endAction, which may
     * be null.
     */
    public static void setVisible(View view, boolean visible, Runnable endAction) {
        cancelAnimations(view);
        view.setAlpha(1f);
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (endAction != null) {
            endAction.run();
        }
    }

    /**
     * Stops the view's running animations where they are.
     */
    public static void cancelAnimations(View view) {
        view.animate().cancel();
        view.clearAnimation();
    }

    private static void fadeTo(View view, boolean visible, int hiddenVisibility, Runnable endAction) {
        view.animate().cancel();
        if (visible && view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate()
                .alpha(visible ? 1f : 0f)
                .setDuration(FADE_DURATION)
                .withEndAction(() -> {
                    if (!visible) {
                        view.setVisibility(hiddenVisibility);
                    }
                    if (endAction != null) {
                        endAction.run();
                    }
                })
                .start();
    }
}
