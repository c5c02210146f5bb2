package ru.zenrenix.taxophone.view.view.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A container that, while interceptable, takes every touch from its children and keeps the whole
 * gesture, so that its touch listener decides where each event goes.
 */
public class InterceptableFrameLayout extends FrameLayout {

    private boolean interceptable;

    public InterceptableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterceptable(boolean interceptable) {
        this.interceptable = interceptable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return interceptable || super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return interceptable || super.onTouchEvent(event);
    }
}
