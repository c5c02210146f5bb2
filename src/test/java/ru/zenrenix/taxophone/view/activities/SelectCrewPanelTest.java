package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.orders.OrderManager;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.states.AnimatingState;

/**
 * The order panel is dragged by its handle: up past a quarter of the screen it expands with the
 * order's details, down, by the handle or the content, it collapses; back collapses it first,
 * then leaves the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewPanelTest extends SelectCrewActivityTestBase {

    @Test
    public void thePanelIsDraggedOpenAndShutAndBackStepsOutOfIt() throws Exception {
        locateDevice();
        open();
        waitUntil(() -> activity.findViewById(R.id.indicator).getVisibility() == View.VISIBLE);

        drag(300, 50);
        assertEquals(AnimatingState.EXPANDED, content().getAnimatingState());
        assertTrue(content().isDetailsOpened());

        drag(50, 400);
        assertCollapsed();

        // A drag down that starts on the expanded panel's content, through the window.
        drag(300, 50);
        View root = activity.getWindow().getDecorView();
        int[] at = new int[2];
        content().getLocationInWindow(at);
        drag(root, at[1] + 10, at[1] + 360);
        assertCollapsed();

        drag(300, 50);
        activity.onBackPressed();
        settle();
        assertCollapsed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(OrderManager.getInstance().getDeparturePoint());
    }

    /**
     * Back from a followed order, unlike from a draft, leaves it going on the server and kept to
     * be restored.
     */
    @Test
    public void backFromAFollowedOrderKeepsIt() throws Exception {
        long orderId = createOrder();
        open();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals("new", server.getOrderState(orderId));
        assertTrue(OrderManager.getInstance().isRestoringOrder());
    }

    /**
     * A restored order with a driver opens its details, by the button or the handle, shows them
     * and closes them as a new order does; the order's content comes back.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void aRestoredOrderWithADriverOpensAndClosesItsDetails() throws Exception {
        server.assignCrew(createOrder(), CREW);
        open();
        tick();
        waitUntil(() -> activity.findViewById(R.id.order_control_call).getVisibility() == View.VISIBLE);
        settle();
        activity.findViewById(R.id.order_content_details_button).performClick();
        settle();
        assertTrue(activity.findViewById(R.id.order_content_details).isShown());
        activity.onBackPressed();
        settle();
        assertFalse(content().isDetailsOpened());
        assertTrue(content().isShown());

        int[] at = new int[2];
        activity.findViewById(R.id.draggable_container).getLocationInWindow(at);
        drag(at[1] + 5, 10);
        assertEquals(AnimatingState.EXPANDED, content().getAnimatingState());
        assertTrue(activity.findViewById(R.id.order_content_details).isShown());
        activity.onBackPressed();
        settle();
        assertFalse(content().isDetailsOpened());
        assertTrue(content().isShown());
    }

    /**
     * On a phone's screen the expanded panel leaves its handle and some dim above it: the handle
     * drags it shut, and a tap on the dim closes it.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void theExpandedPanelIsClosedByItsHandleOrTheDim() throws Exception {
        locateDevice();
        open();
        waitUntil(() -> activity.findViewById(R.id.indicator).getVisibility() == View.VISIBLE);
        View root = activity.getWindow().getDecorView();
        drag(500, 50);
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 5, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 10, 5, 0));
        settle();
        assertEquals(AnimatingState.SELECTION, content().getAnimatingState());
        assertFalse(activity.findViewById(R.id.transparent_black_background).isShown());
        // The crews are still offered for choosing.
        assertTrue(((ViewGroup) activity.findViewById(R.id.crews_list)).getChildAt(0).isEnabled());

        // The handle stays on the screen while it drags the panel open, too.
        View handle = activity.findViewById(R.id.draggable_container);
        int[] at = new int[2];
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_DOWN, 10, 500, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_MOVE, 10, 275, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, 10, 50, 0));
        settle();
        handle.getLocationInWindow(at);
        assertTrue(at[1] > 0);
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 50, 0));
        settle();
        handle.getLocationInWindow(at);
        drag(root, at[1] + 8, 800);
        assertCollapsed();
    }

    private OrderContentView content() {
        ViewGroup panel = activity.findViewById(R.id.select_crew_activity_main_container);
        for (int i = 0; i < panel.getChildCount(); i++) {
            if (panel.getChildAt(i) instanceof OrderContentView) {
                return (OrderContentView) panel.getChildAt(i);
            }
        }
        return null;
    }

    private void assertCollapsed() {
        assertEquals(AnimatingState.COLLAPSED, content().getAnimatingState());
        assertFalse(content().isDetailsOpened());
        assertEquals(View.GONE, activity.findViewById(R.id.transparent_black_background).getVisibility());
    }

    /**
     * Drags the panel's handle from one height on the screen to another and lets it settle.
     */
    private void drag(float fromY, float toY) {
        drag(activity.findViewById(R.id.draggable_container), fromY, toY);
    }

    private void drag(View view, float fromY, float toY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 10, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, 10, toY, 0));
        settle();
    }
}
