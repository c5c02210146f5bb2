package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.AccelerateOrderView;
import ru.zenrenix.taxophone.view.view.states.OrderStateType;

/**
 * The panel that asks whether to cancel: the crew search, the crew's availability check or the
 * order, as its cancel state says. Its cancel button and its close button are reported to the
 * close listener; closing also tells the listener the panel is to be hidden.
 */
public class CancelOrderPanel extends LinearLayout {

    public interface Listener {

        void onBottomPanelHidden();
    }

    /**
     * The panel's buttons.
     */
    public interface OnCancelListener {

        default void onCancelOrderClicked() {
        }

        default void onCancelPanelClosed() {
        }
    }

    private final TextView titleView;
    private Listener listener;
    private OnCancelListener closeListener;
    private OrderStateType cancelState;
    private AccelerateOrderView.DisplayState displayState = AccelerateOrderView.DisplayState.HIDDEN;

    public CancelOrderPanel(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundResource(R.color.panel_background);
        inflate(context, R.layout.view_cancel_order_panel, this);
        titleView = findViewById(R.id.cancel_order_title);
        findViewById(R.id.cancel_order_confirm).setOnClickListener(v -> {
            if (closeListener != null) {
                closeListener.onCancelOrderClicked();
            }
        });
        findViewById(R.id.cancel_order_close).setOnClickListener(v -> {
            if (closeListener != null) {
                closeListener.onCancelPanelClosed();
            }
            if (listener != null) {
                listener.onBottomPanelHidden();
            }
        });
        setCancelState(null);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setViewCloseListener(OnCancelListener closeListener) {
        this.closeListener = closeListener;
    }

    /**
     * What the panel cancels: AUTO_SEARCH_CANCELED the crew search,
     * CHECKING_CREW_AVAILABILITY_CANCELED the availability check, any other the order.
     */
    public void setCancelState(OrderStateType cancelState) {
        this.cancelState = cancelState;
        if (cancelState == OrderStateType.AUTO_SEARCH_CANCELED) {
            titleView.setText(R.string.cancel_order_search_title);
        } else if (cancelState == OrderStateType.CHECKING_CREW_AVAILABILITY_CANCELED) {
            titleView.setText(R.string.cancel_order_availability_title);
        } else {
            titleView.setText(R.string.cancel_order_title);
        }
    }

    public OrderStateType getCancelState() {
        return cancelState;
    }

    public AccelerateOrderView.DisplayState getDisplayState() {
        return displayState;
    }

    public void setDisplayState(AccelerateOrderView.DisplayState displayState) {
        this.displayState = displayState;
    }
}
