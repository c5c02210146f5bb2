package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Tells the direction of a swipe once the finger has moved past the touch slop.
 */
public abstract class SwipeDirectionDetector {

    public enum Direction {
        NOT_DETECTED,
        UP,
        DOWN,
        LEFT,
        RIGHT
    }

    private final int touchSlop;
    private float startX;
    private float startY;
    private boolean detected;

    public SwipeDirectionDetector(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public abstract void onDirectionDetected(Direction direction);

    public void handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                startX = event.getRawX();
                startY = event.getRawY();
                detected = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - startX;
                float dy = event.getRawY() - startY;
                if (!detected && Math.max(Math.abs(dx), Math.abs(dy)) > touchSlop) {
                    detected = true;
                    if (Math.abs(dy) >= Math.abs(dx)) {
                        onDirectionDetected(dy < 0 ? Direction.UP : Direction.DOWN);
                    } else {
                        onDirectionDetected(dx < 0 ? Direction.LEFT : Direction.RIGHT);
                    }
                }
                break;
            }
        }
    }
}
