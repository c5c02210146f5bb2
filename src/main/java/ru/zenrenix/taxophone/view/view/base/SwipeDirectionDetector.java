package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Tells the direction of a swipe once the finger has moved past the touch slop. A gesture's state
 * starts NOT_DETECTED on the press and turns to the direction once it is found.
 */
public abstract class SwipeDirectionDetector {

    public enum Direction {
        NOT_DETECTED,
        UP,
        DOWN,
        LEFT,
        RIGHT
    }

    /**
     * Told each change of a gesture's swipe state, as the detector's own onStateChanged is.
     */
    public interface Listener {

        void onStateChanged(Direction state);
    }

    private final int touchSlop;
    private float startX;
    private float startY;
    private boolean detected;

    public SwipeDirectionDetector(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Called once a gesture's direction is found.
     */
    public void onDirectionDetected(Direction direction) {
    }

    /**
     * Called on each change of the gesture's state: NOT_DETECTED on the press, then its direction.
     */
    public void onStateChanged(Direction state) {
    }

    /**
     * Takes a touch event of the gesture; the same as handleTouch.
     */
    public void onTouchEvent(MotionEvent event) {
        handleTouch(event);
    }

    public void handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                startX = event.getRawX();
                startY = event.getRawY();
                detected = false;
                onStateChanged(Direction.NOT_DETECTED);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - startX;
                float dy = event.getRawY() - startY;
                if (!detected && Math.max(Math.abs(dx), Math.abs(dy)) > touchSlop) {
                    detected = true;
                    Direction direction;
                    if (Math.abs(dy) >= Math.abs(dx)) {
                        direction = dy < 0 ? Direction.UP : Direction.DOWN;
                    } else {
                        direction = dx < 0 ? Direction.LEFT : Direction.RIGHT;
                    }
                    onDirectionDetected(direction);
                    onStateChanged(direction);
                }
                break;
            }
        }
    }
}
