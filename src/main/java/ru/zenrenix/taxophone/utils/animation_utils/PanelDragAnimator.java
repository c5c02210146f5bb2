package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;

/**
 * Drags the crew screen's order panel up and down with the finger and settles it: expanded, at
 * the height above the bottom block, or collapsed, at the height of its content. Once the finger
 * has moved past the touch slop the panel follows it; on release a move of a quarter of the root's
 * height switches the panel between its anchors, a shorter one lets it fall back.
 */
public class PanelDragAnimator {

    /**
     * Where the panel rests: TOP expanded, BOTTOM collapsed.
     */
    public enum Anchor {
        TOP,
        BOTTOM
    }

    private static final long DURATION = 200L;
    private static final int THRESHOLD_PARTS = 4;

    private View panel;
    private Anchor position = Anchor.BOTTOM;
    private Animator running;
    private boolean dragging;
    private float startY;
    private int startHeight;

    /**
     * Takes the panel that the drag moves.
     */
    public void attach(View panel) {
        this.panel = panel;
    }

    /**
     * Sets the anchor the panel rests at.
     */
    public void moveTo(Anchor anchor) {
        position = anchor;
    }

    public Anchor getPosition() {
        return position;
    }

    /**
     * The height the view asks for its content, or 0 while it has not been measured.
     */
    public int getPanelHeight(View view) {
        return ViewSizeUtils.getContentHeight(view);
    }

    /**
     * Stops the panel's settling animation and the view's own animations, leaving them where they
     * are; the settling animation's callback is not called.
     */
    public void reset(View view) {
        stopSettling();
        view.animate().cancel();
    }

    /**
     * Moves the panel with the state's touch event. The listener is told when a drag starts
     * (onBottomSheetReady, which may attach the panel and set its anchor) and, once the panel has
     * settled, whether it ended expanded (onSheetExpanded) or collapsed (onSheetCollapsed). A
     * touch that never passes the touch slop tells it nothing.
     */
    public void onDrag(DragState state, OrderContentView.Listener listener) {
        MotionEvent event = state.motionEvent;
        float moved = startY - event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                startY = event.getRawY();
                dragging = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!dragging) {
                    int touchSlop = ViewConfiguration.get(state.rootView.getContext()).getScaledTouchSlop();
                    if (Math.abs(moved) <= touchSlop) {
                        break;
                    }
                    listener.onBottomSheetReady();
                    if (panel == null) {
                        panel = state.interceptLayout;
                    }
                    startHeight = panel.getHeight();
                    dragging = true;
                }
                int height = Math.max(0, Math.min(getExpandedHeight(state), (int) (startHeight + moved)));
                ViewSizeUtils.setHeight(panel, height);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (dragging) {
                    dragging = false;
                    float threshold = (float) state.rootView.getHeight() / THRESHOLD_PARTS;
                    boolean expanded = position == Anchor.TOP ? moved > -threshold : moved > threshold;
                    if (expanded) {
                        settle(panel, state, Anchor.TOP, listener::onSheetExpanded);
                    } else {
                        settle(panel, state, Anchor.BOTTOM, listener::onSheetCollapsed);
                    }
                }
                break;
            }
        }
    }

    /**
     * Settles the panel at its present anchor, then calls onEnd.
     */
    public void animate(DragState state, AnimationCallback.OnEnd onEnd) {
        settle(state.interceptLayout, state, position, onEnd);
    }

    public void animateToExpanded(DragState state, AnimationCallback.OnEnd onEnd) {
        settle(state.interceptLayout, state, Anchor.TOP, onEnd);
    }

    public void animateToCollapsed(DragState state, AnimationCallback.OnEnd onEnd) {
        settle(state.interceptLayout, state, Anchor.BOTTOM, onEnd);
    }

    /**
     * Closes the panel down to no height, then calls onEnd.
     */
    public void animateHide(DragState state, AnimationCallback.OnEnd onEnd) {
        play(ViewSizeUtils.heightAnimator(state.interceptLayout, 0), onEnd);
    }

    /**
     * Slides the panel and the bottom block down out of sight, then calls onEnd.
     */
    public void animateOrderPanelHide(DragState state, AnimationCallback.OnEnd onEnd) {
        float distance = ViewSizeUtils.getFullHeight(state.interceptLayout)
                + ViewSizeUtils.getFullHeight(state.bottomView);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(state.interceptLayout, View.TRANSLATION_Y, distance),
                ObjectAnimator.ofFloat(state.bottomView, View.TRANSLATION_Y, distance));
        play(set, onEnd);
    }

    /**
     * Fades the background behind the panel in when the state asks for the city background, and
     * out otherwise, then calls onEnd.
     */
    public void animateBackground(DragState state, AnimationCallback.OnEnd onEnd) {
        play(ObjectAnimator.ofFloat(state.backgroundView, View.ALPHA, state.showCityBackground ? 1f : 0f), onEnd);
    }

    private void settle(View view, DragState state, Anchor anchor, AnimationCallback.OnEnd onEnd) {
        position = anchor;
        if (anchor == Anchor.TOP) {
            play(ViewSizeUtils.heightAnimator(view, getExpandedHeight(state)), onEnd);
        } else {
            Animator animator = ViewSizeUtils.heightAnimator(view, ViewSizeUtils.getContentHeight(view));
            play(animator, () -> {
                // The collapsed panel follows its content again.
                ViewSizeUtils.setHeight(view, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (onEnd != null) {
                    onEnd.onEnd();
                }
            });
        }
    }

    private void stopSettling() {
        if (running != null) {
            Animator animator = running;
            running = null;
            animator.cancel();
        }
    }

    private void play(Animator animator, AnimationCallback.OnEnd onEnd) {
        stopSettling();
        running = animator;
        animator.setDuration(DURATION);
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (running == animation) {
                    running = null;
                }
                if (!cancelled && onEnd != null) {
                    onEnd.onEnd();
                }
            }
        });
        animator.start();
    }

    /**
     * The height of the expanded panel: down to the bottom block and the button under it, up to
     * the room the handle and some dim keep above it.
     */
    private int getExpandedHeight(DragState state) {
        return state.bottomView.getTop() - state.rootView.getResources().getDimensionPixelSize(R.dimen.header_view_height_small);
    }
}
