package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.orders.OrderManager;
import ru.zenrenix.taxophone.fragments.dialogs.LaunchTypeDialog;
import ru.zenrenix.taxophone.view.view.select_crew.CrewsView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;

/**
 * The screen opens in the launch mode its order manager, settings and location decide, or asks
 * for one: an existing order is restored, crew choice with a known location opens a new order, a
 * pending auto search creates the order at once, and with none of them the launch type dialog asks.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewLaunchTest extends SelectCrewActivityTestBase {

    private static final String DIALOG_TAG = "LAUNCH_TYPE_DIALOG_TAG";

    @Test
    public void anExistingOrderIsRestoredAndFollowed() throws Exception {
        long orderId = createOrder();
        start();
        assertTrue(bottomView() instanceof OrderControlView);
        assertEquals(activity.getString(R.string.order_content_placeholder_auto_search), info());
        server.assignCrew(orderId, CREW);
        tick();
        waitUntil(() -> OrderManager.getInstance().getAssignedCrew() != null);
        assertEquals(orderId, OrderManager.getInstance().getCurrentOrder().getId());
    }

    @Test
    public void crewChoiceWithAKnownLocationOpensANewOrderOnTheCrews() {
        locateDevice();
        start();
        assertTrue(bottomView() instanceof CrewsView);
        assertNull(OrderManager.getInstance().getCurrentOrder());
    }

    @Test
    public void aPendingAutoSearchCreatesTheOrderAtOnce() throws Exception {
        OrderManager.getInstance().setAutoSearchPending(true);
        start();
        assertTrue(bottomView() instanceof OrderControlView);
        waitUntil(() -> OrderManager.getInstance().getCurrentOrder() != null);
        assertEquals("new", server.getOrderState(OrderManager.getInstance().getCurrentOrder().getId()));
        assertFalse(OrderManager.getInstance().isAutoSearchPending());
        assertEquals(activity.getString(R.string.order_content_placeholder_auto_search), info());
    }

    @Test
    public void withNoModeTheDialogAsksAndTheChoiceReopensTheScreenInIt() {
        start();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        assertTrue(dialog instanceof LaunchTypeDialog);
        assertNull(activity.findViewById(R.id.crews_list));

        ((AlertDialog) dialog.getDialog()).getListView().performItemClick(null, 0, 0);
        settle();
        activity = controller.get();
        assertTrue(bottomView() instanceof CrewsView);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG));
    }

    /**
     * Wrong flags: a pending auto search does not replace an existing order, and with crew choice
     * off a known location does not open a new order.
     */
    @Test
    public void theModeIsNotTakenFromTheWrongFlag() throws Exception {
        server.setSetting("crew_choice_enabled", false);
        OrderManager.getInstance().loadOrderSettings().blockingAwait();
        locateDevice();
        start();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG));
        controller.pause().stop().destroy();

        long orderId = createOrder();
        OrderManager.getInstance().setAutoSearchPending(true);
        start();
        Thread.sleep(1000);
        settle();
        assertEquals(orderId, OrderManager.getInstance().getCurrentOrder().getId());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG));
    }

    /**
     * Starts the screen from another screen, as the app does, and opens the intent it sends.
     */
    private void start() {
        Activity caller = Robolectric.buildActivity(Activity.class).create().get();
        SelectCrewActivity.startWithListener(caller, null);
        open(shadowOf(caller).getNextStartedActivity());
    }

    private String info() {
        return ((TextView) activity.findViewById(R.id.order_content_info)).getText().toString();
    }

    private Object bottomView() {
        ViewGroup bottom = activity.findViewById(R.id.select_crew_activity_bottom_container);
        return bottom.getChildCount() > 0 ? bottom.getChildAt(0) : null;
    }
}
