/*
 * Displays a position counter over a list of bundle orders and lets the user step through them
 * with previous and next buttons. setOrders copies the list in, and selected holds the current
 * index. setOrders, resetSelection and setSwitchEnabled each end in refresh, which rebuilds the
 * title and the buttons from that state. A button click goes through select, which ignores
 * out-of-range positions, stores the new index, refreshes, and then reports the chosen order's id
 * to the listener.
 */
package ru.zenrenix.taxophone.view.view.special_transport_state;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;

/**
 * Shows which order of a bundle is selected and its status, and switches between the orders.
 */
public class BundleOrdersView extends LinearLayout {

    public interface Listener {

        void onOrderSelected(long orderId);
    }

    private final List<SpecialTransportOrder> orders = new ArrayList<>();
    private final TextView titleView;
    private final TextView statusView;
    private final Button previousButton;
    private final Button nextButton;
    private Listener listener;
    /**
     * Zero-based index into orders; setOrders leaves it as it is, and only resetSelection and
     * select change it.
     */
    private int selected;
    private boolean switchEnabled;

    public BundleOrdersView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_bundle_orders, this);
        titleView = findViewById(R.id.bundle_orders_title);
        statusView = findViewById(R.id.bundle_orders_status);
        previousButton = findViewById(R.id.bundle_orders_previous);
        // Each click passes a neighbouring index, and select drops it when it falls outside the
        // list.
        previousButton.setOnClickListener(v -> select(selected - 1));
        nextButton = findViewById(R.id.bundle_orders_next);
        nextButton.setOnClickListener(v -> select(selected + 1));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setOrders(List<SpecialTransportOrder> orders) {
        this.orders.clear();
        this.orders.addAll(orders);
        refresh();
    }

    public void resetSelection() {
        selected = 0;
        refresh();
    }

    public void setSwitchEnabled(boolean switchEnabled) {
        this.switchEnabled = switchEnabled;
        refresh();
    }

    public void setStatusText(@StringRes int status) {
        statusView.setText(status);
    }

    public void refresh() {
        // The index is shown one-based: with selected 0 and three orders, the string is formatted
        // with 1 and 3; an empty list gives 1 and 0.
        titleView.setText(getContext().getString(R.string.bundle_orders_title, selected + 1, orders.size()));
        // INVISIBLE, unlike GONE, keeps the buttons' space in the layout when switching is turned
        // off.
        previousButton.setVisibility(switchEnabled ? VISIBLE : INVISIBLE);
        nextButton.setVisibility(switchEnabled ? VISIBLE : INVISIBLE);
        previousButton.setEnabled(selected > 0);
        // With one order the check is 0 < 0, so next is disabled; with no orders it is 0 < -1,
        // which is also false.
        nextButton.setEnabled(selected < orders.size() - 1);
    }

    private void select(int position) {
        if (position >= 0 && position < orders.size()) {
            selected = position;
            refresh();
            if (listener != null) {
                // The listener runs after refresh, so the title already shows the new position
                // when it is called.
                listener.onOrderSelected(orders.get(position).getId());
            }
        }
    }
}
