/*
 * Checks the order and timing in which AnimationQueuePlayer runs queues of AnimationStep. play is
 * tested with a collapse queue and a status queue built by ComplexAnimatorController, and with
 * empty queues. dispatch is tested with two hand-built queues. Every runnable step appends a label
 * to the shared steps list, so the list's order shows the order in which steps ran. Animators only
 * move when idle advances the paused main looper, which lets each test check the state before and
 * after the animations run.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.utils.animation_utils.queue.model.AnimationQueuePlayer;
import ru.zenrenix.taxophone.utils.animation_utils.queue.model.AnimationStep;

@RunWith(RobolectricTestRunner.class)
public class AnimationQueuePlayerTest {

    private final List<String> steps = new ArrayList<>();
    private final AnimationQueuePlayer player = new AnimationQueuePlayer();

    @Test
    public void playRunsTheFirstQueueAfterTheOneBeforeItAndEndsOnce() {
        DragState state = new DragState();
        state.rootView = new FrameLayout(RuntimeEnvironment.getApplication());
        state.interceptLayout = new FrameLayout(RuntimeEnvironment.getApplication());
        state.backgroundView = new View(RuntimeEnvironment.getApplication());
        ComplexAnimatorController controller = new ComplexAnimatorController();
        Queue<AnimationStep> hide = controller.createCollapseQueue(state, false, () -> steps.add("hidden"));
        Queue<AnimationStep> show = controller.createAnimationQueue(state, ComplexAnimatorController.Animation.STATUS,
                () -> steps.add("start"), () -> steps.add("end"));

        // The second argument is played first: the assertion below expects "hidden" before
        // "start".
        player.play(show, hide, () -> steps.add("done"));
        // The first step of each queue is an animation, so play returns before any runnable step
        // has run.
        assertEquals("nothing runs before the background has faded", List.of(), steps);
        // One second of looper time is enough for both queues' animators to finish.
        idle(1000);

        assertEquals(Arrays.asList("hidden", "start", "end", "done"), steps);
        assertEquals(0f, state.backgroundView.getAlpha(), 0f);

        steps.clear();
        // Empty queues need no idle: the end callback is already recorded when play returns.
        player.play(controller.createEmptyQueue(), controller.emptyAnimations(), () -> steps.add("empty"));
        assertEquals(List.of("empty"), steps);
    }

    @Test
    public void dispatchPlaysBothQueuesSideBySideAndEndsOnceBothHaveEnded() {
        // It plays until the test ends it.
        ValueAnimator longAnimator = new ValueAnimator() {
            @Override
            public void start() {
            }
        };
        player.dispatch(queue("long", longAnimator), queue("short", ValueAnimator.ofFloat(0f, 1f).setDuration(100L)),
                () -> steps.add("done"));
        idle(1000);
        // The short queue has ended, but "done" is withheld while the long queue is still waiting
        // on its animator.
        assertEquals(List.of("short"), steps);

        longAnimator.end();
        assertEquals(Arrays.asList("short", "long", "done"), steps);
    }

    /**
     * The label step follows the animator step, so the name is recorded only after that animator
     * ends.
     */
    private Queue<AnimationStep> queue(String name, ValueAnimator animator) {
        Queue<AnimationStep> queue = new ArrayDeque<>();
        queue.add(AnimationStep.of(animator));
        queue.add(AnimationStep.of(() -> steps.add(name)));
        return queue;
    }

    /**
     * Robolectric's main looper is paused, so animation frames and posted messages run only when
     * this advances its clock.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
