package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.orders.OrderManager;

/**
 * Speeding up an order that waits in the queue.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewAccelerateTest extends SelectCrewActivityTestBase {

    @Test
    public void aQueuedOrderIsSpedUpByTheAmountAdded() throws Exception {
        long orderId = createOrder();
        double cost = OrderManager.getInstance().getCurrentOrder().getCost();
        open();
        server.queueOrder(orderId);
        tick();
        waitUntil(() -> activity.findViewById(R.id.accelerate_order_apply) != null
                && activity.findViewById(R.id.accelerate_order_apply).isShown());

        activity.findViewById(R.id.accelerate_order_add).performClick();
        // The order's next update resets the panel for another acceleration; it waits here, so
        // that the panel's answer can be read.
        OrderManager.getInstance().stopStateUpdates();
        activity.findViewById(R.id.accelerate_order_apply).performClick();
        TextView message = activity.findViewById(R.id.accelerate_order_message);
        waitUntil(() -> message.getText().length() > 0);
        assertEquals(activity.getString(R.string.accelerate_order_accepted), message.getText().toString());
        assertEquals(cost + 50, OrderManager.getInstance().getCurrentOrder().getCost(), 0.01);
    }
}
