/*
 * Tests SelectCrewActivity for an order with an assigned crew: the driver chat and its unread
 * counter, the driver details panel with its map position, and the call button. The server changes
 * the order through assignCrew, sendDriverMessage and moveDriver; tick makes the screen fetch the
 * order so each change reaches it, and waitUntil polls for the result. The map's private
 * cameraTarget field and toScreen method are reached through ReflectionHelpers. panelPlaces
 * records the panel layout before the chat opens and checks that hiding or closing views restores
 * it.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.orders.OrderManager;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import ru.zenrenix.taxophone.view.view.model.MapPoint;

/**
 * The client and the driver of an assigned order: the chat, its unread counter, the driver's
 * position, and the call.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewChatTest extends SelectCrewActivityTestBase {

    /**
     * Assigns the crew before the screen opens; the call button becoming visible marks that the
     * assigned state has arrived. The method then taps the order status.
     */
    private long openAssignedOrder() throws Exception {
        long orderId = createOrder();
        server.assignCrew(orderId, CREW);
        open();
        tick();
        View call = activity.findViewById(R.id.order_control_call);
        waitUntil(() -> call.getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.order_control_status).performClick();
        return orderId;
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void theDriversMessagesAreCountedUntilReadAndTheClientAnswersAndSeesWhereTheDriverIs() throws Exception {
        long orderId = openAssignedOrder();
        server.sendDriverMessage(orderId, "I am near");
        tick();
        TextView counter = activity.findViewById(R.id.order_control_msg_count);
        // One driver message is unread.
        waitUntil(() -> "1".contentEquals(counter.getText()));
        settle();
        // Layout snapshot taken before the chat first opens.
        String before = panelPlaces();
        BaseMapView map = (BaseMapView) ((ViewGroup) activity.findViewById(R.id.select_crew_activity_map_container)).getChildAt(0);
        float zoom = map.getCurrentZoom();

        View chat = activity.findViewById(R.id.order_control_chat);
        assertTrue(chat.isShown());
        chat.performClick();
        settle();
        ((EditText) activity.findViewById(R.id.chat_input)).setText("Coming");
        activity.findViewById(R.id.chat_send).performClick();
        // Two messages: the driver's and the one just sent.
        waitUntil(() -> OrderManager.getInstance().getChatMessages().size() == 2);
        tick();
        // With the chat open, the next update leaves the counter empty.
        waitUntil(() -> counter.getText().length() == 0);
        activity.findViewById(R.id.chat_reload).performClick();
        settle();
        ViewGroup messages = activity.findViewById(R.id.chat_messages);
        assertTrue(messages.isShown());
        assertEquals(2, messages.getChildCount());
        // Hidden, or closed, the chat leaves the panels where they were before it, and the map's zoom.
        for (int button : new int[]{R.id.chat_hide, R.id.chat_close}) {
            activity.findViewById(button).performClick();
            settle();
            assertEquals(before, panelPlaces());
            assertEquals(zoom, map.getCurrentZoom(), 0);
            chat.performClick();
            settle();
        }

        // The driver button opens the details panel. The driver is then moved, and tick brings the
        // new position to the screen.
        activity.findViewById(R.id.chat_driver).performClick();
        server.moveDriver(CREW, 55.7512, 37.6201);
        tick();
        waitUntil(() -> {
            MapPoint camera = ReflectionHelpers.getField(map, "cameraTarget");
            return camera != null && camera.getLatitude() == 55.7512;
        });
        TextView place = activity.findViewById(R.id.details_panel_location);
        assertEquals(activity.getString(R.string.details_panel_location, 55.7512, 37.6201), place.getText().toString());
        assertEquals(View.VISIBLE, map.getVisibility());
        // The shadow canvas records every circle drawn. The test passes if any circle sits at the
        // driver's screen point from toScreen and has the map_driver colour; exact float equality
        // holds because both come from the same calculation.
        Canvas canvas = new Canvas();
        map.draw(canvas);
        float[] at = ReflectionHelpers.callInstanceMethod(map, "toScreen",
                ClassParameter.from(double.class, 55.7512), ClassParameter.from(double.class, 37.6201));
        boolean driverDrawn = false;
        for (int i = 0; i < shadowOf(canvas).getCirclePaintHistoryCount(); i++) {
            ShadowCanvas.CirclePaintHistoryEvent dot = shadowOf(canvas).getDrawnCircle(i);
            driverDrawn |= dot.centerX == at[0] && dot.centerY == at[1]
                    && dot.paint.getColor() == activity.getColor(R.color.map_driver);
        }
        assertTrue(driverDrawn);
        // The panel takes its own rows at the bottom; above it the map is seen and dragged.
        View root = activity.getWindow().getDecorView();
        int[] panelAt = new int[2];
        place.getLocationInWindow(panelAt);
        // The panel's location text lies in the lower half of the window.
        assertTrue(panelAt[1] > root.getHeight() / 2);
        long now = SystemClock.uptimeMillis();
        // Dragging the map down from y 100 to 300 above the panel moves the camera target to a
        // higher latitude.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 100, 300, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 100, 300, 0));
        MapPoint dragged = ReflectionHelpers.getField(map, "cameraTarget");
        assertTrue(dragged.getLatitude() > 55.7512);

        // The panel's Close, and back, take it away and bring the order panel back.
        activity.findViewById(R.id.details_panel_close).performClick();
        settle();
        assertNull(activity.findViewById(R.id.details_panel_location));
        assertTrue(shown(R.id.order_control_status) && shown(R.id.order_content_info));
        assertEquals(before, panelPlaces());
        chat.performClick();
        settle();
        activity.findViewById(R.id.chat_driver).performClick();
        settle();
        // Back closes the panel the same way Close does.
        activity.onBackPressed();
        settle();
        assertNull(activity.findViewById(R.id.details_panel_location));
        assertTrue(shown(R.id.order_control_status) && shown(R.id.order_content_info));
        // Closed before the order's next update, the panel leaves the map shown.
        assertEquals(View.VISIBLE, map.getVisibility());
    }

    /**
     * Where the bottom block, the order's content and its handle stand in the window.
     */
    private String panelPlaces() {
        // Each view is written as its top y in the window, a plus sign and its height, so one
        // string comparison covers all three views.
        StringBuilder places = new StringBuilder();
        int[] at = new int[2];
        for (int id : new int[]{R.id.select_crew_activity_bottom_container, R.id.order_content_info, R.id.draggable_container}) {
            View view = activity.findViewById(id);
            view.getLocationInWindow(at);
            places.append(at[1]).append('+').append(view.getHeight()).append(' ');
        }
        return places.toString();
    }

    /**
     * A flagged start opens the chat once an update of the order tells its assigned driver, also
     * one after the first; so does a flagged intent that reaches the open screen.
     */
    @Test
    public void aFlaggedStartOpensTheChatWithTheAssignedDriver() throws Exception {
        long orderId = createOrder();
        // A plain activity acts as the caller; the intent it started is captured and used to open
        // the screen.
        Activity caller = Robolectric.buildActivity(Activity.class).create().get();
        SelectCrewActivity.startFlagged(caller);
        open(shadowOf(caller).getNextStartedActivity());
        tick();
        // The first order state is awaited before the crew is assigned, so the driver arrives in a
        // later update, not the first.
        waitUntil(() -> OrderManager.getInstance().getOrderStateInfo() != null);
        server.assignCrew(orderId, CREW);
        server.sendDriverMessage(orderId, "I am near");
        server.sendDriverMessage(orderId, "Blue car");
        tick();
        waitUntil(() -> activity.findViewById(R.id.chat_messages) != null);
        ViewGroup messages = activity.findViewById(R.id.chat_messages);
        waitUntil(() -> messages.getChildCount() == 2 && messages.isShown());
        settle();
        activity.findViewById(R.id.chat_hide).performClick();
        settle();
        assertNull(activity.findViewById(R.id.chat_messages));

        // A second flagged start from the open screen reaches it through newIntent, and the chat
        // view kept from before shows again.
        SelectCrewActivity.startFlagged(activity);
        controller.newIntent(shadowOf(activity).getNextStartedActivity());
        settle();
        assertTrue(messages.isShown());
        activity.findViewById(R.id.chat_hide).performClick();
        settle();
    }

    @Test
    public void theCallIsPutThroughByTheServerOrElseTheDriverIsDialled() throws Exception {
        // When the server has the client's phone, the call goes through the server: a toast
        // appears and one call request is counted.
        server.setClient("+79000000001", true);
        long orderId = openAssignedOrder();
        View call = activity.findViewById(R.id.order_control_call);
        assertTrue(call.isShown());
        call.performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.select_crew_activity_call_request_send), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.getCallsRequested(orderId));

        // Without a client phone, the screen dials the crew's number; the plus sign is encoded as
        // %2B in the tel URI.
        server.setClient(null, true);
        call.performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:%2B79000000007", dial.getDataString());
    }

    @Test
    public void withNoPhoneAnywhereTheClientIsToldSo() throws Exception {
        // Crew 8 has an empty phone and the client has none, so neither call path is possible.
        server.addCrew(8, "Petr", "Lada Vesta", "", "econom", 55.749, 37.622);
        long orderId = createOrder();
        server.assignCrew(orderId, 8);
        open();
        tick();
        View call = activity.findViewById(R.id.order_control_call);
        waitUntil(() -> call.getVisibility() == View.VISIBLE);
        call.performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.select_crew_no_phone_exits), ShadowToast.getTextOfLatestToast());
        // No dial intent is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * The messages seen in the open chat are not counted again once it is hidden; only a new one is.
     */
    @Test
    public void aHiddenChatCountsOnlyTheDriversNewMessages() throws Exception {
        long orderId = openAssignedOrder();
        for (String text : new String[]{"Hello", "I am near", "Blue car"}) {
            server.sendDriverMessage(orderId, text);
        }
        tick();
        TextView counter = activity.findViewById(R.id.order_control_msg_count);
        // All three driver messages are counted as unread.
        waitUntil(() -> "3".contentEquals(counter.getText()));
        activity.findViewById(R.id.order_control_chat).performClick();
        settle();
        // The reference is kept after hiding; the hidden chat's view still receives the new
        // message, giving four children.
        ViewGroup messages = activity.findViewById(R.id.chat_messages);
        activity.findViewById(R.id.chat_hide).performClick();
        settle();
        server.sendDriverMessage(orderId, "Where are you?");
        tick();
        waitUntil(() -> messages.getChildCount() == 4);
        assertEquals("1", counter.getText().toString());
        assertTrue(counter.isShown());
    }
}
