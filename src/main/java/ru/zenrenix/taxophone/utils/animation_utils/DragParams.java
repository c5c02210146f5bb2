package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * The views a panel drag acts on, and the touch event that moves it.
 */
public class DragParams {

    public ViewGroup rootView;
    public View draggableView;
    public ViewGroup topView;
    public ViewGroup middleView;
    public ViewGroup bottomView;
    public View backgroundView;
    public MotionEvent event;
}
