package ru.zenrenix.taxophone.utils.animation_utils.transitions.runners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Plays queues of steps built by a {@code TransitionQueueBuilder}: each {@link Animator} starts
 * when the step before it has ended, and each {@link Runnable} runs in its turn.
 */
public class TransitionQueueRunner {

    /**
     * Plays the exit queue, then the enter queue, then runs onFinished.
     */
    public void run(Queue<?> enterQueue, Queue<?> exitQueue, Runnable onFinished) {
        Queue<Object> steps = new ArrayDeque<>(exitQueue);
        steps.addAll(enterQueue);
        playNext(steps, onFinished);
    }

    private void playNext(Queue<Object> steps, Runnable onFinished) {
        Object step = steps.poll();
        if (step == null) {
            if (onFinished != null) {
                onFinished.run();
            }
        } else if (step instanceof Runnable) {
            ((Runnable) step).run();
            playNext(steps, onFinished);
        } else {
            Animator animator = (Animator) step;
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animation.removeListener(this);
                    playNext(steps, onFinished);
                }
            });
            animator.start();
        }
    }
}
