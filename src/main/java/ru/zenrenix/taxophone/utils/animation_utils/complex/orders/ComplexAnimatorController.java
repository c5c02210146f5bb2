package ru.zenrenix.taxophone.utils.animation_utils.complex.orders;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.DragState;
import ru.zenrenix.taxophone.utils.animation_utils.ViewSizeUtils;
import ru.zenrenix.taxophone.utils.animation_utils.queue.model.AnimationStep;

/**
 * Builds the queues of steps that move the crew screen's panels between its states, for an
 * {@code AnimationQueuePlayer} to play. A panel queue runs its start action, moves the panels of a
 * {@link DragState} together, then runs its end action; a background queue fades the dim
 * background behind the panel in or out, then runs its end action. Actions may be null.
 */
public class ComplexAnimatorController {

    /**
     * The panel moves: the expanded panel takes the height above the bottom block, the collapsed
     * ones (COLLAPSE, SELECT, STATUS) the height of their content.
     */
    public enum Animation {
        EXPAND,
        COLLAPSE,
        SELECT,
        STATUS,
        /**
         * The acceleration panel takes the place of the content; the bottom block slides away.
         */
        ACCELERATE_EXPAND,
        /**
         * The panel opens half way for the acceleration panel.
         */
        ACCELERATE_SEMI_EXPAND,
        /**
         * The acceleration or chat panel gives the place back to the content and the bottom block,
         * whose controls fade in.
         */
        ACCELERATE_COLLAPSE,
        /**
         * The cancel panel takes the place of the content; the bottom block slides away.
         */
        CANCEL_EXPAND,
        /**
         * The bottom block, holding the chat, takes the whole screen.
         */
        CHAT_EXPAND,
        EXPAND_BOTTOM_BLOCK,
        COLLAPSE_BOTTOM_BLOCK
    }

    private static final long DURATION = 200L;
    // Panels that slide away move down by this part of the root's height.
    private static final int SLIDE_PARTS = 10;

    private View rootBackground;
    private float slideDistance;

    /**
     * Takes the laid-out root, whose dim background the fade-out queue hides. Until then panels
     * that slide away only fade.
     */
    public void attachRoot(ViewGroup root) {
        rootBackground = root.findViewById(R.id.transparent_black_background);
        slideDistance = (float) root.getHeight() / SLIDE_PARTS;
    }

    public Queue<AnimationStep> createAnimationQueue(DragState state, Animation animation) {
        return panelQueue(state, animation, null, null);
    }

    public Queue<AnimationStep> createAnimationQueue(DragState state, Animation animation, Runnable onEnd) {
        return panelQueue(state, animation, null, onEnd);
    }

    public Queue<AnimationStep> createAnimationQueue(DragState state, Animation animation, Runnable onStart,
                                                     Runnable onEnd) {
        return panelQueue(state, animation, onStart, onEnd);
    }

    public Queue<AnimationStep> createAnimations(DragState state, Animation animation) {
        return panelQueue(state, animation, null, null);
    }

    public Queue<AnimationStep> createAnimations(DragState state, Animation animation, Runnable onStart,
                                                 Runnable onEnd) {
        return panelQueue(state, animation, onStart, onEnd);
    }

    public Queue<AnimationStep> createQueue(DragState state, Animation animation) {
        return panelQueue(state, animation, null, null);
    }

    public Queue<AnimationStep> createQueue(DragState state, Animation animation, Runnable onStart, Runnable onEnd) {
        return panelQueue(state, animation, onStart, onEnd);
    }

    public Queue<AnimationStep> createTasks(DragState state, Animation animation, Runnable onStart, Runnable onEnd) {
        return panelQueue(state, animation, onStart, onEnd);
    }

    /**
     * Fades the dim background in (shown) or out, then runs onEnd.
     */
    public Queue<AnimationStep> createCollapseQueue(DragState state, boolean shown, Runnable onEnd) {
        return backgroundQueue(state, shown, onEnd);
    }

    public Queue<AnimationStep> createContentAnimations(DragState state, boolean shown, Runnable onEnd) {
        return backgroundQueue(state, shown, onEnd);
    }

    public Queue<AnimationStep> createHandleQueue(DragState state, boolean shown, Runnable onEnd) {
        return backgroundQueue(state, shown, onEnd);
    }

    public Queue<AnimationStep> createHideTasks(DragState state, boolean shown, Runnable onEnd) {
        return backgroundQueue(state, shown, onEnd);
    }

    public Queue<AnimationStep> createPreparationQueue(DragState state, boolean shown, Runnable onEnd) {
        return backgroundQueue(state, shown, onEnd);
    }

    /**
     * Fades the attached root's dim background out.
     */
    public Queue<AnimationStep> createFadeOutQueue() {
        Queue<AnimationStep> queue = new ArrayDeque<>();
        if (rootBackground != null) {
            queue.add(AnimationStep.of(fade(rootBackground, 0f, 0f)));
        }
        return queue;
    }

    public Queue<AnimationStep> createEmptyQueue() {
        return new ArrayDeque<>();
    }

    public Queue<AnimationStep> createEmptyTasks() {
        return new ArrayDeque<>();
    }

    public Queue<AnimationStep> emptyAnimations() {
        return new ArrayDeque<>();
    }

    private Queue<AnimationStep> backgroundQueue(DragState state, boolean shown, Runnable onEnd) {
        Queue<AnimationStep> queue = new ArrayDeque<>();
        if (state.backgroundView != null) {
            queue.add(AnimationStep.of(fade(state.backgroundView, shown ? 1f : 0f, 0f)));
        }
        addAction(queue, onEnd);
        return queue;
    }

    private Queue<AnimationStep> panelQueue(DragState state, Animation animation, Runnable onStart, Runnable onEnd) {
        Queue<AnimationStep> queue = new ArrayDeque<>();
        addAction(queue, onStart);
        List<Animator> moves = new ArrayList<>();
        ViewGroup panel = state.interceptLayout;
        boolean wrapPanel = false;
        Runnable afterMoves = null;
        switch (animation) {
            case EXPAND:
                moves.add(ViewSizeUtils.heightAnimator(panel, getExpandedHeight(state)));
                break;
            case COLLAPSE:
            case SELECT:
            case STATUS:
                moves.add(ViewSizeUtils.heightAnimator(panel, ViewSizeUtils.getContentHeight(panel)));
                wrapPanel = true;
                break;
            case ACCELERATE_SEMI_EXPAND:
                moves.add(ViewSizeUtils.heightAnimator(panel, getExpandedHeight(state) / 2));
                addFade(moves, state.alphaView, 0f, 0f);
                break;
            case ACCELERATE_EXPAND:
            case CANCEL_EXPAND:
                moves.add(ViewSizeUtils.heightAnimator(panel, getExpandedHeight(state)));
                addFade(moves, state.alphaView, 0f, 0f);
                addFade(moves, state.bottomView, 0f, slideDistance);
                break;
            case ACCELERATE_COLLAPSE:
                moves.add(ViewSizeUtils.heightAnimator(panel, ViewSizeUtils.getContentHeight(panel)));
                wrapPanel = true;
                addFade(moves, state.alphaView, 0f, 0f);
                addFade(moves, state.bottomView, 1f, 0f);
                addFade(moves, state.fadeView, 1f, 0f);
                break;
            case CHAT_EXPAND:
                // The bottom block's own params grow; its height is put back after, as the chat
                // keeps those params to restore the block's size from before it.
                int bottomHeight = state.bottomView.getLayoutParams().height;
                moves.add(ViewSizeUtils.heightAnimator(state.bottomView, state.rootView.getHeight()));
                addFade(moves, state.bottomView, 1f, 0f);
                afterMoves = () -> ViewSizeUtils.setHeight(state.bottomView, bottomHeight);
                break;
            case EXPAND_BOTTOM_BLOCK:
                addFade(moves, state.bottomView, 1f, 0f);
                break;
            case COLLAPSE_BOTTOM_BLOCK:
                addFade(moves, state.bottomView, 0f, slideDistance);
                break;
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(moves);
        set.setDuration(DURATION);
        queue.add(AnimationStep.of(set));
        if (afterMoves != null) {
            queue.add(AnimationStep.of(afterMoves));
        }
        if (wrapPanel) {
            // The collapsed panel follows its content again once it has reached its height.
            queue.add(AnimationStep.of(() -> ViewSizeUtils.setHeight(panel, ViewGroup.LayoutParams.WRAP_CONTENT)));
        }
        addAction(queue, onEnd);
        return queue;
    }

    /**
     * The height of the expanded panel: the root's height less the bottom block's.
     */
    private int getExpandedHeight(DragState state) {
        return state.rootView.getHeight() - ViewSizeUtils.getFullHeight(state.bottomView);
    }

    private void addFade(List<Animator> moves, View view, float alpha, float translation) {
        if (view != null) {
            moves.add(fade(view, alpha, translation));
        }
    }

    private Animator fade(View view, float alpha, float translation) {
        return ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.ALPHA, alpha),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, translation))
                .setDuration(DURATION);
    }

    private void addAction(Queue<AnimationStep> queue, Runnable action) {
        if (action != null) {
            queue.add(AnimationStep.of(action));
        }
    }
}
