/*
 * Runs BundlesHistoryActivity against DispatchServerStub, which is reached through the ServerApi
 * base-URL system property. The server is seeded with two history bundles. Bundle 1 holds order 11
 * (completed, two attributes, two track points) and order 12 (canceled, one track point); bundle 2
 * holds no orders. Server replies arrive on background threads, so waitUntil polls a condition
 * while running the main looper, and settle gives animations one second of looper time. open waits
 * until the download progress hides. openBundle taps a list row and waits for the draggable order
 * panel to show. After each test the server is stopped and the property is cleared.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.bundles.BundlesManager;
import ru.zenrenix.taxophone.core.server.ServerApi;
import ru.zenrenix.taxophone.stubs.DispatchServerStub;
import ru.zenrenix.taxophone.view.view.attributes.OrderAttributesView;
import ru.zenrenix.taxophone.view.view.special_transport_state.BundleStateView;

@RunWith(RobolectricTestRunner.class)
public class BundlesHistoryActivityTest {

    private DispatchServerStub server;
    private ActivityController<BundlesHistoryActivity> controller;
    private BundlesHistoryActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new DispatchServerStub();
        // The property is set before any activity is built, so the screen's requests go to this
        // server.
        System.setProperty(ServerApi.BASE_URL_PROPERTY, server.getBaseUrl());
        server.addHistoryBundle(1, "2026-12-01");
        // The two trailing strings of order 11 become the two attribute rows counted in the panels
        // test.
        server.addOrder(1, 11, "completed", "wheelchair", "escort");
        server.addTrackPoint(11, 55.75, 37.61);
        server.addTrackPoint(11, 55.76, 37.62);
        server.addOrder(1, 12, "canceled");
        server.addTrackPoint(12, 55.70, 37.50);
        // Bundle 2 has no orders and drives the empty-orders dialog test.
        server.addHistoryBundle(2, "2026-12-02");
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(ServerApi.BASE_URL_PROPERTY);
    }

    @Test
    public void openingTheScreenListsTheServersBundles() {
        open();
        assertEquals(2, recycler().getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.history_empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.download_progress).getVisibility());
    }

    @Test
    public void withNoBundlesTheEmptyTextShows() throws Exception {
        // Replaces the seeded server with an empty one and points the property at it before the
        // screen opens.
        server.stop();
        server = new DispatchServerStub();
        System.setProperty(ServerApi.BASE_URL_PROPERTY, server.getBaseUrl());
        open();
        assertEquals(0, recycler().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.history_empty).getVisibility());
    }

    @Test
    public void aServerFailureShowsTheErrorToastAndLeavesTheScreenUsable() {
        // Failing is switched on before start, so the very first list request fails. start is used
        // rather than open because the test waits for the toast instead.
        server.setFailing(true);
        start();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.dialog_about_unable_to_cancel_order_title),
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.download_progress).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.transparent_white_background).getVisibility());
        // The back button must still finish the screen after the failure.
        activity.findViewById(R.id.top_bar_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedBundleRequestLetsAnotherBundleBeOpened() {
        open();
        // Only the bundle request fails, since the list has already loaded. Switching failing off
        // afterwards and opening row 0 shows that the tap was not left blocked.
        server.setFailing(true);
        tapBundle(0);
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(View.GONE, activity.findViewById(R.id.transparent_white_background).getVisibility());
        server.setFailing(false);
        openBundle(0);
    }

    @Test
    public void tappingABundleShowsItsOrdersWithTheFirstOrdersTrack() {
        openBundle(0);
        assertEquals(View.GONE, recycler().getVisibility());
        assertEquals("Order 1 of 2", text(R.id.bundle_orders_title));
        assertEquals(activity.getString(R.string.special_transport_status_completed), text(R.id.bundle_orders_status));
        // BundlesManager's current order is the first order of the bundle, and its two track
        // points are loaded on opening.
        assertEquals(11, BundlesManager.getInstance().getCurrentOrder().getId());
        assertEquals(2, BundlesManager.getInstance().getCurrentOrder().getTrack().size());
    }

    @Test
    public void aBundleWithNoOrdersShowsTheDialogAndStaysOnTheList() {
        open();
        tapBundle(1);
        // The dialog is found by its fragment tag; waitUntil is needed because it appears only
        // after the server replies.
        waitUntil(() -> activity.getSupportFragmentManager()
                .findFragmentByTag("EMPTY_ORDERS_BUNDLE_DIALOG_TAG") != null);
        assertEquals(View.VISIBLE, recycler().getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.draggable_container).getVisibility());
        // After the dialog, the first bundle can still be opened from the list.
        openBundle(0);
    }

    @Test
    public void choosingAnotherOrderLoadsItsTrackAndShowsItsStatus() {
        openBundle(0);
        activity.findViewById(R.id.bundle_orders_next).performClick();
        // The track stays null until it has loaded for the newly chosen order, so its presence
        // marks the switch as done.
        waitUntil(() -> BundlesManager.getInstance().getCurrentOrder().getTrack() != null);
        assertEquals(12, BundlesManager.getInstance().getCurrentOrder().getId());
        assertEquals(1, BundlesManager.getInstance().getCurrentOrder().getTrack().size());
        assertEquals("Order 2 of 2", text(R.id.bundle_orders_title));
        assertEquals(activity.getString(R.string.special_transport_status_canceled), text(R.id.bundle_orders_status));
    }

    @Test
    public void panelsAndBackStepDownOneLevelAtATime() {
        openBundle(0);
        // The state button puts a BundleStateView into the middle container and shows the dim
        // background.
        activity.findViewById(R.id.special_transport_state_button).performClick();
        settle();
        assertTrue(middle().getChildAt(0) instanceof BundleStateView);
        assertEquals(View.VISIBLE, background().getVisibility());

        // The attributes button replaces the state view with the attributes list, which holds the
        // two attributes of order 11.
        activity.findViewById(R.id.special_transport_attributes_button).performClick();
        settle();
        assertTrue(middle().getChildAt(0) instanceof OrderAttributesView);
        RecyclerView attributes = activity.findViewById(R.id.order_attributes_list);
        assertEquals(2, attributes.getAdapter().getItemCount());

        // Back steps from the attributes to the state view, not further.
        activity.onBackPressed();
        settle();
        assertTrue(middle().getChildAt(0) instanceof BundleStateView);

        // Tapping the dim background closes the middle panel entirely.
        background().performClick();
        settle();
        assertEquals(View.GONE, background().getVisibility());
        assertEquals(0, middle().getChildCount());

        // The next back leaves the bundle for the list without finishing; only a third back
        // finishes the activity.
        activity.onBackPressed();
        settle();
        assertEquals(View.VISIBLE, recycler().getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.draggable_container).getVisibility());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Destroying the screen leaves the BundlesManager singleton with no bundles.
        controller.pause().stop().destroy();
        assertNull(BundlesManager.getInstance().getBundles());
    }

    @Test
    public void draggingThePanelExpandsAndCollapsesIt() {
        openBundle(0);
        View top = activity.findViewById(R.id.top_container);
        // A drag up on the top container from 700 to 400 opens the state panel; the reverse drag
        // hides the panel and the dim.
        drag(top, 700, 400);
        assertTrue(middle().getChildAt(0) instanceof BundleStateView);
        assertEquals(View.VISIBLE, background().getVisibility());

        drag(top, 400, 700);
        assertEquals(View.GONE, middle().getVisibility());
        assertEquals(View.GONE, background().getVisibility());
    }

    @Test
    public void losingTheConnectionShowsTheNoticeUntilItReturns() {
        open();
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        // The first network callback the screen registered is called directly, which fakes a loss
        // and a return of the connection.
        ConnectivityManager.NetworkCallback callback = shadowOf(manager).getNetworkCallbacks().iterator().next();
        callback.onLost(ShadowNetwork.newInstance(1));
        assertNotNull(activity.findViewById(R.id.no_connection));
        callback.onAvailable(ShadowNetwork.newInstance(1));
        assertNull(activity.findViewById(R.id.no_connection));
    }

    @Test
    public void theMapIsShownASecondAfterResumeAndHiddenOnPause() {
        open();
        // The map is the first child of the map container.
        View map = ((ViewGroup) activity.findViewById(R.id.map_container)).getChildAt(0);
        controller.pause();
        assertEquals(View.INVISIBLE, map.getVisibility());
        controller.resume();
        // Right after resume the map is still invisible; it becomes visible later, within
        // waitUntil's deadline.
        assertEquals(View.INVISIBLE, map.getVisibility());
        waitUntil(() -> map.getVisibility() == View.VISIBLE);
    }

    private void start() {
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(BundlesHistoryActivity.class).setup();
        activity = controller.get();
    }

    private void open() {
        start();
        waitUntil(() -> activity.findViewById(R.id.download_progress).getVisibility() == View.GONE);
    }

    private void openBundle(int position) {
        // The screen is opened only when no activity exists yet, so a test may open it first and
        // then call this.
        if (activity == null) {
            open();
        }
        tapBundle(position);
        waitUntil(() -> activity.findViewById(R.id.draggable_container).getVisibility() == View.VISIBLE);
        settle();
    }

    private void tapBundle(int position) {
        // Rows are bound only after the list loads asynchronously, so the view holder is awaited
        // before the click.
        waitUntil(() -> recycler().findViewHolderForAdapterPosition(position) != null);
        recycler().findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Sends a press, six evenly spaced moves 10 ms apart and a release at 100 ms through the
     * view's own touch dispatch. For 700 to 400 each step is -50, so the moves go to 650, 600, and
     * so on down to 400.
     */
    private void drag(View view, float fromY, float toY) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        float step = (toY - fromY) / 6;
        for (int i = 1; i <= 6; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE,
                    100, fromY + step * i, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 100, toY, 0));
        settle();
    }

    private RecyclerView recycler() {
        return activity.findViewById(R.id.recycler);
    }

    private ViewGroup middle() {
        return activity.findViewById(R.id.middle_container);
    }

    private View background() {
        return activity.findViewById(R.id.transparent_black_background);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // Runs the animations and layout passes that are due.
    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // Results from the server arrive on background threads; the main looper is run until they land.
    private void waitUntil(BooleanSupplier condition) {
        // The deadline is five seconds of wall time. Each pass runs 50 ms of looper time and
        // sleeps 10 ms, so background threads can make progress.
        long deadline = System.currentTimeMillis() + 5_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted sleep turns into a test failure instead of being ignored.
                throw new AssertionError(e);
            }
        }
    }
}
