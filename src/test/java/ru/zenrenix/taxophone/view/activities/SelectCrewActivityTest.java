package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.core.orders.OrderManager;

@RunWith(RobolectricTestRunner.class)
public class SelectCrewActivityTest extends SelectCrewActivityTestBase {

    @Test
    public void anExistingOrderOpensOnItsState() throws Exception {
        long orderId = createOrder();
        server.assignCrew(orderId, CREW);
        open();
        tick();
        waitUntil(() -> OrderManager.getInstance().getAssignedCrew() != null);
        assertNotNull(activity.findViewById(ru.zenrenix.taxophone.R.id.select_crew_activity_bottom_container));
    }
}
