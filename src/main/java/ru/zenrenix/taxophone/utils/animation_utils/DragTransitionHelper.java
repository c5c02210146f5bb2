package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.view.view.special_transport_state.DragStateListener;

/**
 * Drags a panel's middle container open and closed. While the finger moves, the container takes
 * the dragged height; on release the panel settles expanded or collapsed, and the listener is told
 * which.
 */
public class DragTransitionHelper {

    private static final int MIN_HEIGHT = 0;
    private static final float DRAG_ALPHA = 0.9f;

    private View activeView;
    private boolean dragging;
    private boolean expanded;
    private float startY;
    private int startHeight;

    public void handleDrag(DragParams params, DragStateListener listener) {
        MotionEvent event = params.event;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                startY = event.getRawY();
                startHeight = params.middleView.getHeight();
                activeView = params.draggableView;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!dragging) {
                    // The listener may reset this helper, so the drag is marked only after it.
                    listener.onDragStarted();
                    dragging = true;
                }
                int maxHeight = getMaxHeight(params);
                int height = (int) (startHeight + startY - event.getRawY());
                height = Math.max(MIN_HEIGHT, Math.min(maxHeight, height));
                setHeight(params.middleView, height);
                activeView.setAlpha(DRAG_ALPHA);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (dragging) {
                    dragging = false;
                    // A quarter of the way is enough to switch; a shorter drag falls back.
                    float moved = startY - event.getRawY();
                    float threshold = getMaxHeight(params) / 4f;
                    if (expanded ? moved > -threshold : moved > threshold) {
                        listener.onExpanded();
                    } else {
                        listener.onCollapsed();
                    }
                }
                break;
            }
        }
    }

    public void applyCollapsed(ViewGroup view) {
        expanded = false;
        releaseHeight(view);
    }

    public void applyExpanded(ViewGroup view) {
        expanded = true;
        releaseHeight(view);
    }

    /**
     * Ends any drag in progress and gives the container back its content's height.
     */
    public void reset(ViewGroup view) {
        dragging = false;
        releaseHeight(view);
    }

    public View getActiveView() {
        return activeView;
    }

    public int getMinHeight() {
        return MIN_HEIGHT;
    }

    private int getMaxHeight(DragParams params) {
        return params.rootView.getHeight() / 2;
    }

    private void releaseHeight(ViewGroup view) {
        setHeight(view, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void setHeight(ViewGroup view, int height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
    }
}
