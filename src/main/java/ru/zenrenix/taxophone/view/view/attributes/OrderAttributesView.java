/*
 * Shows the attributes of the current special transport order as a list under a back button. The
 * adapter lives as long as the view. Each time the view is attached to a window, the list is
 * reloaded from BundlesManager's current order, and a back tap goes to whatever listener is set at
 * that moment.
 */
package ru.zenrenix.taxophone.view.view.attributes;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.bundles.BundlesManager;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.view.adapters.OrderAttributesAdapter;

/**
 * Lists the attributes of the open special transport order, each time the view is shown.
 */
public class OrderAttributesView extends LinearLayout {

    public interface Listener {

        void onBackClick();
    }

    private final OrderAttributesAdapter adapter = new OrderAttributesAdapter();
    private Listener listener;

    public OrderAttributesView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundResource(R.color.white);
        inflate(context, R.layout.view_order_attributes, this);
        RecyclerView list = findViewById(R.id.order_attributes_list);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        // The listener is read when the tap happens, so setListener may be called before or after
        // construction; with none set, a tap does nothing.
        findViewById(R.id.order_attributes_back).setOnClickListener(v -> {
            if (listener != null) {
                listener.onBackClick();
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setDisplayMode(OrderAttributesAdapter.DisplayMode displayMode) {
        adapter.setDisplayMode(displayMode);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        SpecialTransportOrder order = BundlesManager.getInstance().getCurrentOrder();
        // With no current order, the adapter gets null rather than an empty list.
        adapter.setItems(order == null ? null : order.getAttributes());
    }
}
