package ru.zenrenix.taxophone.view.view.map.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Lies over the map and reports the touches on it, while user interaction with the map is on.
 */
public class MapViewTouchableLayer extends FrameLayout {

    public interface Listener {

        void onMapPress(MotionEvent event);

        void onMapTouch(MotionEvent event);

        void onMapRelease(MotionEvent event);
    }

    private Listener listener;
    private boolean mapUserInteractionEnabled;

    public MapViewTouchableLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setMapUserInteractionEnabled(boolean enabled) {
        mapUserInteractionEnabled = enabled;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mapUserInteractionEnabled || listener == null) {
            return false;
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
