package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;

/**
 * The panel that slides over the order to speed it up: the client raises the amount added to the
 * order's price step by step and applies it; the panel shows the update in progress, then whether
 * the order took it.
 */
public class AccelerateOrderView extends LinearLayout {

    /**
     * Whether a sliding panel of the crew screen is shown.
     */
    public enum DisplayState {
        VISIBLE,
        HIDDEN
    }

    public interface OnCancelListener {

        void onCancel();
    }

    public interface Listener {

        /**
         * The client applies the acceleration: the order is to be updated.
         */
        void sendOrderChanges();
    }

    private static final int ACCELERATION_STEP = 50;

    private final TextView valueView;
    private final TextView messageView;
    private final Button applyButton;
    private final ProgressBar progress;
    private final View controls;
    private Listener listener;
    private DisplayState displayState = DisplayState.HIDDEN;
    private int acceleration;
    private double lastAccelerationValue;
    private boolean canAccelerate = true;
    private boolean listeningOrderState;
    private boolean expanded = true;

    public AccelerateOrderView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundResource(R.color.panel_background);
        inflate(context, R.layout.view_accelerate_order, this);
        valueView = findViewById(R.id.accelerate_order_value);
        messageView = findViewById(R.id.accelerate_order_message);
        applyButton = findViewById(R.id.accelerate_order_apply);
        progress = findViewById(R.id.accelerate_order_progress);
        controls = findViewById(R.id.accelerate_order_controls);
        findViewById(R.id.accelerate_order_title).setOnClickListener(v -> {
            expanded = !expanded;
            refresh();
        });
        findViewById(R.id.accelerate_order_add).setOnClickListener(v -> {
            acceleration += ACCELERATION_STEP;
            refresh();
        });
        applyButton.setOnClickListener(v -> apply());
        refresh();
    }

    public void setAccelerationCompletedListener(Listener listener) {
        this.listener = listener;
    }

    public DisplayState getDisplayState() {
        return displayState;
    }

    public void setDisplayState(DisplayState displayState) {
        this.displayState = displayState;
    }

    /**
     * Whether the panel is shown on the screen.
     */
    public boolean isOpened() {
        return displayState == DisplayState.VISIBLE && getVisibility() == VISIBLE;
    }

    /**
     * Whether the panel shows its controls as well as its title; a tap on the title switches.
     */
    public boolean isExpanded() {
        return expanded;
    }

    public void setCanAccelerate(boolean canAccelerate) {
        this.canAccelerate = canAccelerate;
        refresh();
    }

    /**
     * The amount added to the price when the acceleration was last applied, until the order
     * takes it.
     */
    public double getLastAccelerationValue() {
        return lastAccelerationValue;
    }

    /**
     * Whether the panel waits for the order's state to learn what became of the acceleration.
     */
    public boolean isListeningOrderState() {
        return listeningOrderState;
    }

    public void setListenOrderStateUpdate(boolean listen) {
        listeningOrderState = listen;
    }

    /**
     * The order took the amount: what the client adds next is sent alone.
     */
    public void showOrderAccepted() {
        resetAcceleration();
        showMessage(R.string.accelerate_order_accepted);
    }

    public void showError(Throwable error) {
        canAccelerate = true;
        showMessage(R.string.accelerate_order_error);
    }

    /**
     * Stops showing the update in progress.
     */
    public void stopUpdating() {
        progress.setVisibility(GONE);
    }

    /**
     * Clears the message and the progress.
     */
    public void reset() {
        messageView.setText(null);
        messageView.setVisibility(GONE);
        progress.setVisibility(GONE);
    }

    /**
     * Takes the added amount back to nothing.
     */
    public void resetAcceleration() {
        acceleration = 0;
        lastAccelerationValue = 0;
        refresh();
    }

    private void apply() {
        lastAccelerationValue = acceleration;
        canAccelerate = false;
        messageView.setVisibility(GONE);
        progress.setVisibility(VISIBLE);
        refresh();
        if (listener != null) {
            listener.sendOrderChanges();
        }
    }

    private void showMessage(int message) {
        progress.setVisibility(GONE);
        messageView.setText(message);
        messageView.setVisibility(VISIBLE);
        refresh();
    }

    private void refresh() {
        controls.setVisibility(expanded ? VISIBLE : GONE);
        valueView.setText(getContext().getString(R.string.accelerate_order_value, acceleration));
        applyButton.setEnabled(canAccelerate && acceleration > 0);
    }
}
