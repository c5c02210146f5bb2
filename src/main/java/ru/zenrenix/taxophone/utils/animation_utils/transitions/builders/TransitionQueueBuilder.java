package ru.zenrenix.taxophone.utils.animation_utils.transitions.builders;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayDeque;
import java.util.Queue;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimations;
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity;

/**
 * Builds the queues of steps that move a bundle's panels between display modes. A step is an
 * {@link Animator}, or a {@link Runnable} that runs when its turn comes; a
 * {@code TransitionQueueRunner} plays them in order.
 */
public class TransitionQueueBuilder {

    private static final long DURATION = 200L;
    // Exiting panels slide down by this part of the root's height.
    private static final int SLIDE_PARTS = 10;

    private final View topContainer;
    private final ViewGroup middleContainer;
    private final View bottomContainer;
    private final View background;
    private float slideDistance;

    public TransitionQueueBuilder(ViewGroup root) {
        topContainer = root.findViewById(R.id.top_container);
        middleContainer = root.findViewById(R.id.middle_container);
        bottomContainer = root.findViewById(R.id.bottom_container);
        background = root.findViewById(R.id.transparent_black_background);
    }

    /**
     * Until the root is laid out, exiting panels only fade.
     */
    public void onRootLaidOut(ViewGroup root) {
        slideDistance = (float) root.getHeight() / SLIDE_PARTS;
    }

    /**
     * Fades and slides the top and bottom panels out.
     */
    public Queue<Object> buildExitQueue() {
        Queue<Object> queue = new ArrayDeque<>();
        queue.add(panelsTo(0f, slideDistance));
        return queue;
    }

    /**
     * Fades the dim background out, after the panels when withPanels is set, then runs onHidden.
     */
    public Queue<Object> buildBackgroundExitQueue(boolean withPanels, Runnable onHidden) {
        Queue<Object> queue = withPanels ? buildExitQueue() : new ArrayDeque<>();
        queue.add(fade(background, 0f, 0f));
        addAction(queue, onHidden);
        return queue;
    }

    /**
     * Shows the panels for a display mode: the panels' content is shown again, onStart runs, the
     * panels (and, but for NONE, the middle panel and the dim background) come in, then onEnd
     * runs.
     */
    public Queue<Object> buildEnterQueue(BundlesStatusActivity.DisplayMode mode, Runnable onStart, Runnable onEnd) {
        Queue<Object> queue = new ArrayDeque<>();
        queue.add((Runnable) () -> {
            restoreContent(topContainer);
            restoreContent(bottomContainer);
        });
        addAction(queue, onStart);
        if (mode != BundlesStatusActivity.DisplayMode.NONE) {
            queue.add((Runnable) () -> {
                middleContainer.setVisibility(View.VISIBLE);
                background.setVisibility(View.VISIBLE);
            });
            AnimatorSet set = new AnimatorSet();
            set.playTogether(panelsTo(1f, 0f), fade(background, 1f, 0f));
            queue.add(set);
        } else {
            queue.add(panelsTo(1f, 0f));
        }
        addAction(queue, onEnd);
        return queue;
    }

    private Animator panelsTo(float alpha, float translation) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(fade(topContainer, alpha, translation), fade(bottomContainer, alpha, translation));
        return set;
    }

    private Animator fade(View view, float alpha, float translation) {
        return ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.ALPHA, alpha),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, translation))
                .setDuration(DURATION);
    }

    private void restoreContent(View container) {
        ViewGroup group = (ViewGroup) container;
        for (int i = 0; i < group.getChildCount(); i++) {
            ViewAnimations.restoreView(group.getChildAt(i));
        }
    }

    private void addAction(Queue<Object> queue, Runnable action) {
        if (action != null) {
            queue.add(action);
        }
    }
}
