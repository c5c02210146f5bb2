package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;

import android.view.View;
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

    /**
     * A restored queued order shows its stage; each speed-up adds only what was added since the
     * last one the order took. Once a car takes it, its stage and cancel show and work.
     */
    @Test
    public void aQueuedOrderIsSpedUpByTheAmountAdded() throws Exception {
        long orderId = createOrder();
        double cost = OrderManager.getInstance().getCurrentOrder().getCost();
        server.queueOrder(orderId);
        open();
        tick();
        waitUntil(() -> activity.findViewById(R.id.accelerate_order_apply) != null
                && activity.findViewById(R.id.accelerate_order_apply).isShown());
        TextView stage = activity.findViewById(R.id.order_control_status);
        assertEquals(activity.getString(R.string.order_control_search), stage.getText().toString());

        speedUp(1, cost + 50);
        speedUp(3, cost + 200);

        server.assignCrew(orderId, CREW);
        tick();
        View controls = (View) activity.findViewById(R.id.order_control_buttons).getParent();
        waitUntil(() -> activity.getString(R.string.order_control_assigned).contentEquals(stage.getText())
                && shown(R.id.order_control_cancel) && controls.getAlpha() == 1f);
        activity.findViewById(R.id.order_control_cancel).performClick();
        waitUntil(() -> shown(R.id.cancel_order_confirm));
        activity.findViewById(R.id.cancel_order_confirm).performClick();
        waitUntil(activity::isFinishing);
        assertEquals("canceled", server.getOrderState(orderId));
    }

    /**
     * Adds the step the given number of times and applies it once the panel takes it; the order
     * takes the amount, and the panel's amount goes back to nothing.
     */
    private void speedUp(int steps, double newCost) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            activity.findViewById(R.id.accelerate_order_add).performClick();
        }
        View apply = activity.findViewById(R.id.accelerate_order_apply);
        waitUntil(apply::isEnabled);
        apply.performClick();
        TextView value = activity.findViewById(R.id.accelerate_order_value);
        String nothing = activity.getString(R.string.accelerate_order_value, 0);
        waitUntil(() -> nothing.contentEquals(value.getText()));
        // A fetch begun before the speed-up may still bring the order's old cost.
        waitUntil(() -> Math.abs(OrderManager.getInstance().getCurrentOrder().getCost() - newCost) < 0.01);
    }
}
