/*
 * Drives PanelDragAnimator with hand-made touch sequences and checks the listener calls, the final
 * Anchor and the panel's height param. The listener is a dynamic proxy that records the name of
 * every Listener method invoked, so the tests compare call names only. Each touch writes a
 * MotionEvent into the shared DragState and passes it straight to onDrag, without going through
 * view dispatch. Setup lays out the views and calls attach before any drag is sent.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;

/**
 * The panel is dragged over a 1000 px root: a quarter of it, 250 px, switches the panel. Expanded,
 * it reaches the bottom block at the root's foot and leaves 48 dp above it for the handle and dim.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelDragAnimatorTest {

    /**
     * The press starts at the panel's top edge, which is laid out at y 900 below.
     */
    private static final float START_Y = 900f;

    private final List<String> calls = new ArrayList<>();
    private final PanelDragAnimator animator = new PanelDragAnimator();
    /**
     * The handler adds the method name and returns null either way, which is the result void
     * listener methods need.
     */
    private final OrderContentView.Listener listener = (OrderContentView.Listener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{OrderContentView.Listener.class},
            (proxy, method, args) -> calls.add(method.getName()) ? null : null);
    private DragState state;

    @Before
    public void layOutThePanel() {
        FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
        FrameLayout panel = new FrameLayout(RuntimeEnvironment.getApplication());
        // The panel starts with a fixed height of 100 px; the tests then check what height an
        // expand or collapse leaves in its layout params.
        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        FrameLayout bottom = new FrameLayout(RuntimeEnvironment.getApplication());
        root.addView(bottom);
        root.layout(0, 0, 500, 1000);
        panel.layout(0, 900, 500, 1000);
        // The bottom block has zero height at y 1000, so the expanded height is 1000 minus 48,
        // that is 952, given that 48 dp is 48 px at Robolectric's default density.
        bottom.layout(0, 1000, 500, 1000);
        state = new DragState();
        state.rootView = root;
        state.interceptLayout = panel;
        state.bottomView = bottom;
        // attach must run before onDrag is used.
        animator.attach(panel);
    }

    @Test
    public void aMoveWithinTheTouchSlopIsNoDrag() {
        // A 2 px move is inside the touch slop, so not even onBottomSheetReady is reported.
        drag(-2f);
        assertEquals(List.of(), calls);
    }

    @Test
    public void fromTheBottomAQuarterOfTheRootExpandsAndLessFallsBack() {
        // 300 px is more than a quarter of the 1000 px root (250 px), so the panel expands.
        drag(-300f);
        assertEquals(Arrays.asList("onBottomSheetReady", "onSheetExpanded"), calls);
        assertEquals(PanelDragAnimator.Anchor.TOP, animator.getPosition());
        assertEquals(1000 - 48, state.interceptLayout.getLayoutParams().height);

        calls.clear();
        // moveTo resets the anchor without a drag; a 200 px pull is then under 250 px, so the
        // panel falls back and reports a collapse.
        animator.moveTo(PanelDragAnimator.Anchor.BOTTOM);
        drag(-200f);
        assertEquals(Arrays.asList("onBottomSheetReady", "onSheetCollapsed"), calls);
        assertEquals(PanelDragAnimator.Anchor.BOTTOM, animator.getPosition());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, state.interceptLayout.getLayoutParams().height);
    }

    @Test
    public void fromTheTopAQuarterOfTheRootCollapsesAndLessStaysExpanded() {
        animator.moveTo(PanelDragAnimator.Anchor.TOP);
        // From the top, a 200 px pull down is under the 250 px threshold; the panel stays expanded
        // and reports expanded again.
        drag(200f);
        assertEquals(Arrays.asList("onBottomSheetReady", "onSheetExpanded"), calls);

        calls.clear();
        drag(300f);
        assertEquals(Arrays.asList("onBottomSheetReady", "onSheetCollapsed"), calls);
        assertEquals(PanelDragAnimator.Anchor.BOTTOM, animator.getPosition());
    }

    /**
     * Presses, moves by the distance (negative is up) and releases there, then lets the panel
     * settle.
     */
    private void drag(float distance) {
        touch(MotionEvent.ACTION_DOWN, START_Y);
        touch(MotionEvent.ACTION_MOVE, START_Y + distance);
        touch(MotionEvent.ACTION_UP, START_Y + distance);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void touch(int action, float y) {
        // Down and event times are zero and x is 250, the middle of the 500 px wide panel.
        state.motionEvent = MotionEvent.obtain(0L, 0L, action, 250f, y, 0);
        animator.onDrag(state, listener);
    }
}
