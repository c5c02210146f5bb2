package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A snapshot of the crew screen's panels that its animations and the panel drag act on: the views,
 * the touch event that moves the panel, and what the order and the layout were when it was taken.
 */
public class DragState {

    public ViewGroup rootView;
    public View draggableView;
    /**
     * The container whose height the panel drag and the panel animations change.
     */
    public ViewGroup interceptLayout;
    public ViewGroup bottomView;
    /**
     * The dim background behind the panel.
     */
    public View backgroundView;
    public View contentView;
    /**
     * The view that fades out while one panel takes another's place.
     */
    public View alphaView;
    /**
     * The view that fades back in once a panel gives the place back.
     */
    public View fadeView;
    public MotionEvent motionEvent;
    public boolean hasOrder;
    public boolean specialTransport;
    public String orderState;
    public int contentHeight;
    public int containerHeight;
    public String mapState;
    public boolean roundedCorners;
    public boolean orderCreationAllowed;
    public boolean showCityBackground;
}
