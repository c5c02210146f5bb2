package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderWorkCopy;

/**
 * The pin at the centre of the map that picks a point of the route: its head names the point
 * (where the trip starts, where it ends, or a stop on the way), a bubble over it holds the address
 * text, and a progress shows while the address is looked up. An animated pin lifts while the
 * address is looked up and drops when it is found.
 */
public class PinView extends LinearLayout {

    /**
     * What the pin is used for.
     */
    public enum DisplayType {
        UPDATE_ORDER
    }

    private static final int POINT_DEPARTURE = 0;
    private static final int POINT_ARRIVAL = 1;
    private static final long LIFT_DURATION = 150L;

    private final TextView textView;
    private final TextView headView;
    private final ProgressBar progress;
    private final List<Runnable> afterAnimation = new ArrayList<>();
    private DisplayType displayType = DisplayType.UPDATE_ORDER;
    private OrderWorkCopy workCopy;
    private int point;
    private boolean animated;
    private boolean animating;
    private boolean geocodeInProgress;

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_pin, this);
        textView = findViewById(R.id.pin_text);
        headView = findViewById(R.id.pin_head);
        progress = findViewById(R.id.pin_progress);
        refresh();
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    /**
     * The route being edited, whose point the pin picks.
     */
    public void setUpdatedOrderWorkCopy(OrderWorkCopy workCopy) {
        this.workCopy = workCopy;
    }

    /**
     * Which point the pin picks: 0 where the trip starts, 1 where it ends, 2 a stop on the way.
     */
    public void setPoint(int point) {
        this.point = point;
    }

    public void setText(String text) {
        textView.setText(text);
        textView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    public boolean isTextShown() {
        return textView.getVisibility() == VISIBLE;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * Runs the action once the pin's animation has ended, or at once when it is not animating.
     */
    public void doAfterAnimation(Runnable action) {
        if (animating) {
            afterAnimation.add(action);
        } else {
            action.run();
        }
    }

    public boolean isGeocodeInProgress() {
        return geocodeInProgress;
    }

    public void setGeocodeInProgress(boolean geocodeInProgress) {
        this.geocodeInProgress = geocodeInProgress;
    }

    /**
     * Shows or hides the progress of the address lookup; an animated pin lifts while it shows.
     */
    public void showProgress(boolean show) {
        progress.setVisibility(show ? VISIBLE : GONE);
        if (animated) {
            lift(show);
        }
    }

    /**
     * Shows the point the pin picks, a stop with its number in the route being edited, and hides
     * the progress once the lookup is over.
     */
    public void refresh() {
        if (displayType == DisplayType.UPDATE_ORDER) {
            if (point == POINT_DEPARTURE) {
                headView.setText(R.string.pin_point_departure);
            } else if (point == POINT_ARRIVAL) {
                headView.setText(R.string.pin_point_arrival);
            } else {
                int stop = workCopy != null ? workCopy.getCurrentPointIndex() : 0;
                headView.setText(getContext().getString(R.string.pin_point_stop, stop));
            }
        }
        if (!geocodeInProgress) {
            progress.setVisibility(GONE);
        }
    }

    private void lift(boolean up) {
        animating = true;
        headView.animate().cancel();
        headView.animate()
                .translationY(up ? -headView.getHeight() / 2f : 0f)
                .setDuration(LIFT_DURATION)
                .withEndAction(() -> {
                    animating = false;
                    List<Runnable> actions = new ArrayList<>(afterAnimation);
                    afterAnimation.clear();
                    for (Runnable action : actions) {
                        action.run();
                    }
                })
                .start();
    }
}
