package ru.zenrenix.taxophone.utils.animation_utils.queue.model;

import android.animation.Animator;

/**
 * One step of an animation queue: an animator that plays to its end, or an action that runs, in
 * its turn.
 */
public final class AnimationStep {

    private final Object step;

    private AnimationStep(Object step) {
        this.step = step;
    }

    public static AnimationStep of(Animator animator) {
        return new AnimationStep(animator);
    }

    public static AnimationStep of(Runnable action) {
        return new AnimationStep(action);
    }

    /**
     * The animator or the action, as the transition queue runner plays it.
     */
    Object get() {
        return step;
    }
}
