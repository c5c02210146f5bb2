package ru.zenrenix.taxophone.utils.animation_utils;

/**
 * Callbacks of the screen's animations.
 */
public final class AnimationCallback {

    private AnimationCallback() {
    }

    /**
     * What runs once an animation has ended. Its other names run the same.
     */
    @FunctionalInterface
    public interface OnEnd {

        void onEnd();

        default void onComplete() {
            onEnd();
        }

        default void onAnimationEnd() {
            onEnd();
        }
    }
}
