package ru.zenrenix.taxophone.view.view.map.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Lies over the map and reports the touches on it. While user interaction with the map is on, it
 * reports the press, every touch and the release, and, while long presses are on, a long press;
 * while it is off, it reports only taps, for the screen to hand to its panels.
 */
public class MapViewTouchableLayer extends FrameLayout {

    public interface Listener {

        default void onMapPress(MotionEvent event) {
        }

        void onMapTouch(MotionEvent event);

        default void onMapRelease(MotionEvent event) {
        }

        default void onMapLongPress(MotionEvent event) {
        }

        /**
         * A tap on the map while user interaction with it is off.
         */
        default void onTouchTap(MotionEvent event) {
        }
    }

    private final GestureDetector gestureDetector;
    private Listener listener;
    private boolean mapUserInteractionEnabled;
    private boolean longPressable;

    public MapViewTouchableLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                if (!mapUserInteractionEnabled) {
                    listener.onTouchTap(event);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                if (mapUserInteractionEnabled && longPressable) {
                    listener.onMapLongPress(event);
                }
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setMapUserInteractionEnabled(boolean enabled) {
        mapUserInteractionEnabled = enabled;
    }

    public void setLongPressable(boolean longPressable) {
        this.longPressable = longPressable;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            return false;
        }
        gestureDetector.onTouchEvent(event);
        if (!mapUserInteractionEnabled) {
            return true;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            listener.onMapPress(event);
        }
        listener.onMapTouch(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            listener.onMapRelease(event);
        }
        return true;
    }
}
