package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.orders.OrderManager;

@RunWith(RobolectricTestRunner.class)
public class SelectCrewEditTest extends SelectCrewActivityTestBase {

    @Test
    public void anAddressPickedOnTheMapUpdatesTheOrder() throws Exception {
        createOrder();
        open();
        // The screen takes the order's first state, and plays out what it shows for it, first.
        waitUntil(() -> OrderManager.getInstance().getOrderStateInfo() != null);
        settle();
        activity.findViewById(R.id.order_content_edit_button).performClick();
        activity.findViewById(R.id.order_content_arrival).performClick();
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.map_position_pin).getVisibility());

        // The client drags the map down by 200 px: the camera, and the arrival point, go north.
        View layer = activity.findViewById(R.id.select_crew_activity_map_touchable_layer);
        long time = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 100, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 100, 300, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 100, 300, 0));
        settle();
        View action = activity.findViewById(R.id.universal_action_button);
        action.performClick();
        settle();
        action.performClick();

        waitUntil(() -> !OrderManager.getInstance().isOrderEditing());
        Location arrival = OrderManager.getInstance().getCurrentOrder().getRoute().get(1);
        assertTrue(arrival.getLatitude() > 55.75);
    }
}
