package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.crews.CrewsManager;
import ru.zenrenix.taxophone.core.orders.OrderManager;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.view.view.states.ListTab;

/**
 * On a new order the crews near the pickup are loaded and checked; when one is free the crews
 * list and its tabs show, in the screen's one tab row, and a crew is picked by its button on the
 * list or its dot on the map; the panel's line says a car is chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewCrewsTest extends SelectCrewActivityTestBase {

    @Test
    public void freeCrewsAreListedAndPickedOnTheListOrTheMap() throws Exception {
        server.addCrew(8, "Petr", "Lada Vesta", "+79000000008", "econom", 55.749, 37.622);
        locateDevice();
        open();
        waitUntil(() -> activity.findViewById(R.id.indicator).getVisibility() == View.VISIBLE);
        List<Crew> crews = CrewsManager.getInstance().getCrews();
        ViewGroup list = activity.findViewById(R.id.crews_list);
        assertEquals(2, list.getChildCount());
        TabLayout tabs = activity.findViewById(R.id.indicator);
        assertEquals(ListTab.values().length, tabs.getTabCount());

        list.getChildAt(1).performClick();
        assertEquals(crews.get(1), OrderManager.getInstance().getSelectedCrew());
        assertChosen();

        ((ViewGroup) tabs.getChildAt(0)).getChildAt(0).performClick();
        assertEquals(ListTab.NEAREST, ReflectionHelpers.getField(map(), "selectedListTab"));

        tapOnMap(crews.get(0));
        assertEquals(crews.get(0), OrderManager.getInstance().getSelectedCrew());
        assertChosen();
    }

    private void assertChosen() {
        assertEquals(activity.getString(R.string.order_content_crew_chosen), text(R.id.order_content_crews));
        assertEquals(activity.getString(R.string.order_content_crew_chosen), text(R.id.order_content_status));
        assertEquals(activity.getString(R.string.crews_chosen), text(R.id.crews_status));
    }

    /**
     * With no free crew near the pickup the check says so, and neither the list nor its tabs are
     * offered; the crews line says there is none.
     */
    @Test
    public void noCrewIsOfferedWhenNoneIsFree() throws Exception {
        server.moveDriver(CREW, 55.9, 37.9);
        locateDevice();
        open();
        String none = activity.getString(R.string.crews_nearby_none);
        waitUntil(() -> none.equals(text(R.id.crews_status)) && none.equals(text(R.id.order_content_crews)));
        assertTrue(shown(R.id.order_content_crews));
        assertEquals(none, text(R.id.order_content_status));
        assertEquals(none, text(R.id.order_content_info));
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.indicator).getVisibility());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.crews_list)).getChildCount());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View map() {
        return ((ViewGroup) activity.findViewById(R.id.select_crew_activity_map_container)).getChildAt(0);
    }

    /**
     * Taps the map where it draws the crew's dot; the touch reaches the map through the layer over it.
     */
    private void tapOnMap(Crew crew) {
        float[] at = ReflectionHelpers.callInstanceMethod(map(), "toScreen",
                ClassParameter.from(double.class, crew.getLocation().getLatitude()),
                ClassParameter.from(double.class, crew.getLocation().getLongitude()));
        View layer = activity.findViewById(R.id.select_crew_activity_map_touchable_layer);
        long now = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
        settle();
    }
}
