/*
 * Shows the current bundle, the chosen order and that order's status as three text lines, and
 * reports a back tap to the listener as TopBarButton.BACK. The two setters only store the bundle
 * and the order, and nothing appears until refresh reads them, so callers set both and then call
 * refresh. A missing bundle or order blanks its own line. With no order,
 * SpecialTransportOrder.getStatusText is asked for the text of a null status.
 */
package ru.zenrenix.taxophone.view.view.special_transport_state;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.view.view.topbar.TopBarButton;

/**
 * The state of a bundle: which bundle it is, and the selected order with its status.
 */
public class BundleStateView extends LinearLayout {

    public interface Listener {

        void onTopBarButtonClick(TopBarButton button);
    }

    private final TextView bundleView;
    private final TextView orderView;
    private final TextView statusView;
    private Listener listener;
    private OrderBundle bundle;
    private SpecialTransportOrder order;

    public BundleStateView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_bundle_state, this);
        bundleView = findViewById(R.id.bundle_state_bundle);
        orderView = findViewById(R.id.bundle_state_order);
        statusView = findViewById(R.id.bundle_state_status);
        // The back control is looked up only to attach this handler; with no listener set, the tap
        // does nothing.
        findViewById(R.id.bundle_state_back).setOnClickListener(v -> {
            if (listener != null) {
                listener.onTopBarButtonClick(TopBarButton.BACK);
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setCurrentBundle(OrderBundle bundle) {
        this.bundle = bundle;
    }

    public void setSpecialTransportOrder(SpecialTransportOrder order) {
        this.order = order;
    }

    public void refresh() {
        // The bundle line is formatted from the bundle's id and date, and it is empty when no
        // bundle is set.
        bundleView.setText(bundle == null ? ""
                : getContext().getString(R.string.bundle_title, bundle.getId(), bundle.getDate()));
        orderView.setText(order == null ? "" : getContext().getString(R.string.order_title, order.getId()));
        // A null status is passed on rather than skipped, so the text shown with no order comes
        // from getStatusText.
        statusView.setText(SpecialTransportOrder.getStatusText(order == null ? null : order.getStatus()));
    }
}
