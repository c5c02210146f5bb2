/*
 * Drives the map through the touchable layer over it and checks road events and the map view
 * against the fake server. The road event test waits for an assigned crew and one loaded event,
 * then works out the event's screen position from two points read off the map. It taps there and
 * reads the view dialog. It then long-presses a corner, picks a type in the creation list, and
 * waits for the manager to hold the new event. The other test pauses and resumes the screen with
 * an order open and checks that the map view is visible.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.orders.OrderManager;
import ru.zenrenix.taxophone.core.roadevents.RoadEventsManager;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import ru.zenrenix.taxophone.view.view.model.MapPoint;

/**
 * Road events on the map: those the server has are shown, a long press reports one, and a tap on
 * one shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewMapTest extends SelectCrewActivityTestBase {

    /**
     * Sends one touch event of the given action at (x, y), with its down time and event time both
     * set to now; a tap takes two calls, and a long press takes the main looper advanced between
     * them.
     */
    private void touch(View layer, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void roadEventsAreShownReportedAndViewed() throws Exception {
        // Two types are registered so the creation list has two entries in this order: accident at
        // position 0 and police post at position 1.
        server.addRoadEventType("accident", "Accident");
        server.addRoadEventType("police_post", "Police post");
        server.addRoadEvent("police_post", "Checks papers", 55.75, 37.621);
        long orderId = createOrder();
        server.assignCrew(orderId, CREW);
        open();
        tick();
        // Both conditions are needed: the event has to be in the manager before it can be drawn
        // and tapped, and the assigned crew shows the order has been followed at least once.
        waitUntil(() -> OrderManager.getInstance().getAssignedCrew() != null
                && RoadEventsManager.getInstance().getRoadEvents().size() == 1);
        settle();
        View layer = activity.findViewById(R.id.select_crew_activity_map_touchable_layer);
        BaseMapView map = (BaseMapView) ((ViewGroup) activity.findViewById(R.id.select_crew_activity_map_container)).getChildAt(0);

        // The scale is measured rather than assumed: the change in longitude over one pixel to the
        // right gives degrees per pixel, and the same figure is applied to latitude, where y grows
        // southward. For example, an origin at longitude 37.6 with 0.0001 degrees per pixel puts
        // 37.621 at x = 210.
        MapPoint origin = map.getPointAt(0, 0);
        double degreesPerPixel = map.getPointAt(1, 0).getLongitude() - origin.getLongitude();
        float x = (float) ((37.621 - origin.getLongitude()) / degreesPerPixel);
        float y = (float) ((origin.getLatitude() - 55.75) / degreesPerPixel);
        touch(layer, MotionEvent.ACTION_DOWN, x, y);
        touch(layer, MotionEvent.ACTION_UP, x, y);
        settle();
        TextView shown = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.road_event_view_dialog_message, "Police post", "Checks papers"), shown.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // The press at (10, 10) is held for one second of main-looper time before release, and is
        // then expected to open the dialog for reporting an event.
        touch(layer, MotionEvent.ACTION_DOWN, 10, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(layer, MotionEvent.ACTION_UP, 10, 10);
        AlertDialog creation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, creation.getListView().getCount());
        assertEquals("Police post", creation.getListView().getItemAtPosition(1));
        // Position 1 is the police post type, so the event that comes back second in the manager's
        // list must have type police_post.
        creation.getListView().performItemClick(null, 1, 1);
        waitUntil(() -> RoadEventsManager.getInstance().getRoadEvents().size() == 2);
        assertEquals("police_post", RoadEventsManager.getInstance().getRoadEvents().get(1).getType());
    }

    @Test
    public void theMapShowsAgainWhenTheScreenComesBack() throws Exception {
        createOrder();
        open();
        // A pause followed by a resume must leave the map view visible.
        controller.pause().resume();
        View map = ((ViewGroup) activity.findViewById(R.id.select_crew_activity_map_container)).getChildAt(0);
        assertEquals(View.VISIBLE, map.getVisibility());
    }
}
