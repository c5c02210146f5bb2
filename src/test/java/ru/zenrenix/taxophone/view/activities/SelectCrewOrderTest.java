package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.crew_types.CrewTypesManager;
import ru.zenrenix.taxophone.core.orders.OrderManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import ru.zenrenix.taxophone.view.view.states.MarkersDisplayingType;

/**
 * Creating the order, following its state as the driver's side moves it, and cancelling,
 * refusing or closing it.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewOrderTest extends SelectCrewActivityTestBase {

    /**
     * The id the stand-in gives the first order it takes.
     */
    private static final long FIRST_ORDER = 1000;

    /**
     * The action button saves the addresses while they are edited and orders again after. The
     * status shown before any order offers no button to confirm it. With two free crews and
     * none picked, one press of the order button creates the order, once, and it is followed, still
     * cancellable, to the crew the server assigns.
     */
    @Test
    public void theOrderIsCreatedAndFollowed() throws Exception {
        server.addCrew(8, "Petr", "Lada Vesta", "+79000000008", "econom", 55.749, 37.622);
        openNewOrder();
        activity.findViewById(R.id.order_content_edit_button).performClick();
        settle();
        assertEquals(activity.getString(R.string.order_content_save), orderButton().getText().toString());
        orderButton().performClick();
        settle();
        activity.findViewById(R.id.order_content_status_button).performClick();
        waitUntil(() -> activity.getString(R.string.order_control_checking).equals(status()));
        assertFalse(shown(R.id.order_control_order));
        assertEquals(activity.getString(R.string.order_control_order), orderButton().getText().toString());
        orderButton().performClick();
        waitUntil(() -> OrderManager.getInstance().isOrderCreated());
        long orderId = OrderManager.getInstance().getOrderId();
        assertEquals("new", server.getOrderState(orderId));
        orderButton().performClick();

        server.assignCrew(orderId, CREW);
        tick();
        waitUntil(() -> activity.getString(R.string.order_control_assigned).equals(status()) && shown(R.id.order_control_status));
        assertTrue(activity.findViewById(R.id.order_control_cancel).isEnabled());
        assertFalse(shown(R.id.indicator) || shown(R.id.universal_action_button));
        assertThrows(IllegalArgumentException.class, () -> server.getOrderState(orderId + 1));

        // The map answers as on a reopened order: a long press offers to report a road event. The
        // press is repeated, as the order's creation may be answered after an update of it.
        View layer = activity.findViewById(R.id.select_crew_activity_map_touchable_layer);
        waitUntil(() -> {
            long now = SystemClock.uptimeMillis();
            layer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            settle();
            layer.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 10, 10, 0));
            settle();
            return activity.getSupportFragmentManager().findFragmentByTag("ROAD_EVENT_CREATION_DIALOG_TAG") != null;
        });
    }

    /**
     * Each refusal says why and creates nothing; a raised cost, once confirmed, is ordered and
     * followed, and the order button goes.
     */
    @Test
    public void refusalsSayWhyAndARaisedCostWaitsForTheClient() throws Exception {
        openNewOrder();
        server.setBlacklisted(true);
        assertEquals(activity.getString(R.string.select_crew_order_blocked), refusal());
        server.setBlacklisted(false);
        server.setMaxActiveOrders(0);
        assertEquals("Too many orders at once", refusal());
        server.setMaxActiveOrders(3);
        server.setCardDeclined(true);
        OrderDraft draft = OrderManager.getInstance().getOrderDraft();
        draft.setPaymentMethod(OrderDraft.PAYMENT_CARD);
        assertEquals(activity.getString(R.string.select_crew_order_rejected), refusal());
        CrewType served = draft.getCrewType();
        draft.setPaymentMethod(OrderDraft.PAYMENT_CASH);
        draft.setCrewType(new CrewType(new JSONObject().put("id", "lorry")));
        assertEquals(activity.getString(R.string.available_crews_status_create_order_error_message), refusal());
        assertFalse(OrderManager.getInstance().isOrderCreated());

        draft.setCrewType(served);
        server.setSurge(2);
        String before = text(R.id.order_content_cost_text);
        assertEquals("Demand is high: the cost is raised 2.0 times", refusal());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> OrderManager.getInstance().isOrderConfirmed());
        String raised = activity.getString(R.string.order_content_cost_value, OrderManager.getInstance().getCurrentOrder().getCost());
        waitUntil(() -> raised.equals(text(R.id.order_content_cost_text)));
        assertNotEquals(before, raised);
        server.assignCrew(OrderManager.getInstance().getOrderId(), CREW);
        tick();
        waitUntil(() -> activity.getString(R.string.order_control_assigned).equals(status()));
        assertFalse(shown(R.id.indicator) || shown(R.id.universal_action_button));
    }

    /**
     * Each state shows its stage; a car on its way to the client shows itself and the pickup.
     */
    @Test
    public void theScreenFollowsTheDriversSideToTheFinishScreen() throws Exception {
        long orderId = createOrder();
        open();
        tick();
        waitUntil(() -> activity.getString(R.string.order_control_search).equals(status()));
        activity.findViewById(R.id.order_control_status).performClick();
        assertTrue(shown(R.id.order_control_call));
        server.assignCrew(orderId, CREW);
        tick();
        waitUntil(() -> activity.getString(R.string.order_control_assigned).equals(status()));
        server.driverOnTheWay(orderId);
        tick();
        TextView content = activity.findViewById(R.id.order_content_status);
        waitUntil(() -> activity.getString(R.string.order_content_ordered).contentEquals(content.getText()));
        assertEquals(activity.getString(R.string.order_control_in_progress), status());
        assertEquals(MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS,
                ((BaseMapView) ((ViewGroup) activity.findViewById(R.id.select_crew_activity_map_container)).getChildAt(0))
                        .getMarkersDisplayingType());
        settle();
        server.driverArrived(orderId);
        tick();
        waitUntil(() -> activity.getString(R.string.order_control_at_place).equals(status()));
        server.startTrip(orderId);
        tick();
        waitUntil(() -> activity.getString(R.string.order_control_on_way).equals(status()));
        server.finishTrip(orderId);
        tick();
        waitUntil(activity::isFinishing);
        assertEquals(FinishOrderActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * "No, keep it" keeps the order as it was; "Yes, cancel" cancels it, and the penalty it costs
     * is told of on the next screen, and on a new order in a later run of the app.
     */
    @Test
    public void aCancelledOrderLeavesForTheMainScreen() throws Exception {
        long orderId = createOrder();
        server.assignCrew(orderId, CREW);
        open();
        tick();
        String assigned = activity.getString(R.string.order_control_assigned);
        waitUntil(() -> assigned.equals(status()));
        waitUntil(() -> shown(R.id.order_control_cancel));
        activity.findViewById(R.id.order_control_cancel).performClick();
        waitUntil(() -> shown(R.id.cancel_order_close));
        assertEquals(assigned, status());
        activity.findViewById(R.id.cancel_order_close).performClick();
        View controls = (View) activity.findViewById(R.id.order_control_buttons).getParent();
        waitUntil(() -> !shown(R.id.cancel_order_close) && shown(R.id.order_control_cancel) && controls.getAlpha() == 1f);
        assertEquals(assigned, status());
        assertEquals(1f, activity.findViewById(R.id.order_content_sections).getAlpha(), 0);
        assertEquals("crew_assigned", server.getOrderState(orderId));

        activity.findViewById(R.id.order_control_cancel).performClick();
        waitUntil(() -> shown(R.id.cancel_order_confirm));
        activity.findViewById(R.id.cancel_order_confirm).performClick();
        waitUntil(activity::isFinishing);
        assertEquals(activity.getString(R.string.order_control_cancelled), status());
        assertEquals("canceled", server.getOrderState(orderId));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        controller.pause().stop().destroy();
        OrderManager.getInstance().getOrderDraft().setRoute(Arrays.asList(point(55.75, 37.62), point(55.76, 37.64)));
        CrewTypesManager.getInstance().loadCrewTypes().blockingGet();
        server.assignCrew(createOrder(), CREW);
        open();
        tick();
        waitUntil(() -> shown(R.id.penalty_msg));

        controller.pause().stop().destroy();
        OrderManager.reset();
        OrderManager.getInstance().getOrderDraft().setRoute(Arrays.asList(point(55.75, 37.62), point(55.76, 37.64)));
        CrewTypesManager.getInstance().loadCrewTypes().blockingGet();
        openNewOrder();
        waitUntil(() -> shown(R.id.penalty_msg));
    }

    @Test
    public void aRaisedCostRefusedLeavesForTheMainScreen() throws Exception {
        openNewOrder();
        server.setSurge(2);
        refusal();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitUntil(activity::isFinishing);
        assertEquals("rejected", server.getOrderState(FIRST_ORDER));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A driver who refuses the order puts it back to the search, still cancellable, and the next
     * crew to take it is followed.
     */
    @Test
    public void aDriversRefusalSearchesAgain() throws Exception {
        long orderId = createOrder();
        server.assignCrew(orderId, CREW);
        open();
        tick();
        waitUntil(() -> activity.getString(R.string.order_control_assigned).equals(status()));
        server.driverCancels(orderId);
        tick();
        waitUntil(() -> activity.getString(R.string.order_control_search).equals(status()));
        assertTrue(shown(R.id.order_control_cancel));
        server.assignCrew(orderId, CREW);
        tick();
        waitUntil(() -> activity.getString(R.string.order_control_assigned).equals(status()));
    }

    /**
     * A state the server repeats is handled once: handling it restarts the update clock, which
     * would otherwise fetch the order again at once, over and over.
     */
    @Test
    public void aRepeatedStateIsNotFetchedOverAndOver() throws Exception {
        long orderId = createOrder();
        server.assignCrew(orderId, CREW);
        open();
        tick();
        waitUntil(() -> activity.getString(R.string.order_control_assigned).equals(status()));
        ShadowLog.clear();
        Thread.sleep(1000);
        settle();
        assertTrue(ShadowLog.getLogsForTag(SelectCrewActivity.class.getSimpleName()).size() <= 1);
    }

    /**
     * Opens a new order where the device is, once the crews near it are listed.
     */
    private void openNewOrder() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = point(55.75, 37.62);
        here.setProvider(LocationManager.GPS_PROVIDER);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        open();
        waitUntil(() -> activity.findViewById(R.id.crews_list) != null);
    }

    /**
     * Asks for the order and returns the message of the dialog that answers.
     */
    private String refusal() throws InterruptedException {
        Dialog shown = ShadowDialog.getLatestDialog();
        waitUntil(() -> orderButton().isEnabled());
        orderButton().performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != shown);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private TextView orderButton() {
        return activity.findViewById(R.id.universal_action_button);
    }

    private String status() {
        TextView status = activity.findViewById(R.id.order_control_status);
        return status != null ? status.getText().toString() : null;
    }
}
