package ru.zenrenix.taxophone.utils.animation_utils.queue.model;

import java.util.ArrayDeque;
import java.util.Queue;

import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallback;
import ru.zenrenix.taxophone.utils.animation_utils.transitions.runners.TransitionQueueRunner;

/**
 * Plays the queues of steps that move the crew screen's panels, each step when the one before it
 * has ended, and tells the callback, which may be null, once all of them have ended.
 */
public class AnimationQueuePlayer {

    private final TransitionQueueRunner runner = new TransitionQueueRunner();

    /**
     * Plays the steps of before, then those of queue, then calls onEnd.
     */
    public void play(Queue<AnimationStep> queue, Queue<AnimationStep> before, AnimationCallback.OnEnd onEnd) {
        runner.run(toSteps(queue), toSteps(before), () -> end(onEnd));
    }

    /**
     * The same as play: before, then queue, then onEnd.
     */
    public void start(Queue<AnimationStep> queue, Queue<AnimationStep> before, AnimationCallback.OnEnd onEnd) {
        play(queue, before, onEnd);
    }

    /**
     * Plays the two queues side by side, each in its own order, and calls onEnd once both have
     * ended.
     */
    public void dispatch(Queue<AnimationStep> queue, Queue<AnimationStep> alongside, AnimationCallback.OnEnd onEnd) {
        int[] playing = {2};
        Runnable onQueueEnd = () -> {
            playing[0]--;
            if (playing[0] == 0) {
                end(onEnd);
            }
        };
        runner.run(toSteps(queue), new ArrayDeque<>(), onQueueEnd);
        runner.run(toSteps(alongside), new ArrayDeque<>(), onQueueEnd);
    }

    private Queue<Object> toSteps(Queue<AnimationStep> queue) {
        Queue<Object> steps = new ArrayDeque<>();
        for (AnimationStep step : queue) {
            steps.add(step.get());
        }
        return steps;
    }

    private void end(AnimationCallback.OnEnd onEnd) {
        if (onEnd != null) {
            onEnd.onEnd();
        }
    }
}
