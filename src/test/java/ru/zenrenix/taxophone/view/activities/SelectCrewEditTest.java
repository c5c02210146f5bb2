package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.orders.OrderManager;
import ru.zenrenix.taxophone.core.server.ServerApi;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;

@RunWith(RobolectricTestRunner.class)
public class SelectCrewEditTest extends SelectCrewActivityTestBase {

    /**
     * Each address is picked from where it is, the pin naming it, and each save reaches the
     * server and shows the order's new cost; the payment method the server changed stays.
     */
    @Test
    public void addressesPickedOnTheMapUpdateTheOrderEachTime() throws Exception {
        OrderManager.getInstance().getOrderDraft().setPaymentMethod(OrderDraft.PAYMENT_CARD);
        long orderId = createOrder();
        server.setCardDeclined(true);
        open();
        waitUntil(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        // The screen takes the order's first state, and plays out what it shows for it, first.
        waitUntil(() -> OrderManager.getInstance().getOrderStateInfo() != null);
        settle();

        Location arrival = edit(R.id.order_content_arrival, R.string.pin_point_arrival, 1);
        assertEquals(37.64, arrival.getLongitude(), 1e-9);
        assertTrue(arrival.getLatitude() > 55.76);

        // Back out of an edit leaves the editor and drops the point it moved.
        pick(R.id.order_content_arrival, R.string.pin_point_arrival);
        View action = activity.findViewById(R.id.universal_action_button);
        action.performClick();
        settle();
        activity.onBackPressed();
        settle();
        assertFalse(action.isShown() || shown(R.id.map_position_pin) || shown(R.id.order_content_edit));
        Location departure = edit(R.id.order_content_departure, R.string.pin_point_departure, 0);
        assertEquals(37.62, departure.getLongitude(), 1e-9);
        assertTrue(departure.getLatitude() > 55.75);
        assertEquals(arrival.getLatitude(), OrderManager.getInstance().getCurrentOrder().getRoute().get(1).getLatitude(), 1e-9);
        assertEquals(OrderDraft.PAYMENT_CASH, ServerApi.getInstance().getOrder(orderId).getString("payment"));
    }

    /**
     * Edits the address of the row: the client drags the map down by 200 px, so the camera, and
     * the address, go north; confirms it and saves. Returns the order's point once saved.
     */
    private Location edit(int row, int pinHead, int index) throws Exception {
        double cost = OrderManager.getInstance().getCurrentOrder().getCost();
        pick(row, pinHead);
        View action = activity.findViewById(R.id.universal_action_button);
        action.performClick();
        settle();
        action.performClick();

        waitUntil(() -> OrderManager.getInstance().getCurrentOrder().getCost() != cost);
        String shown = activity.getString(R.string.order_content_cost_value, OrderManager.getInstance().getCurrentOrder().getCost());
        TextView costText = activity.findViewById(R.id.order_content_cost_text);
        waitUntil(() -> shown.equals(costText.getText().toString()));
        assertEquals(View.GONE, activity.findViewById(R.id.map_position_pin).getVisibility());
        return OrderManager.getInstance().getCurrentOrder().getRoute().get(index);
    }

    /**
     * Opens the editor on the row's address and drags the map down by 200 px.
     */
    private void pick(int row, int pinHead) {
        activity.findViewById(R.id.order_content_edit_button).performClick();
        activity.findViewById(row).performClick();
        settle();
        View pin = activity.findViewById(R.id.map_position_pin);
        assertEquals(View.VISIBLE, pin.getVisibility());
        assertEquals(activity.getString(pinHead), ((TextView) activity.findViewById(R.id.pin_head)).getText().toString());

        View layer = activity.findViewById(R.id.select_crew_activity_map_touchable_layer);
        long time = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 100, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 100, 300, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 100, 300, 0));
        settle();
    }
}
