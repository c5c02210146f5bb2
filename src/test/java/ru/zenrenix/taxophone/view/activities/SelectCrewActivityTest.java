package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import ru.zenrenix.taxophone.core.crew_types.CrewTypesManager;
import ru.zenrenix.taxophone.core.crews.CrewsManager;
import ru.zenrenix.taxophone.core.orders.OrderManager;
import ru.zenrenix.taxophone.core.payment.PaymentManager;
import ru.zenrenix.taxophone.core.server.ServerApi;
import ru.zenrenix.taxophone.core.settings.SettingsManager;
import ru.zenrenix.taxophone.core.updates.UpdateManager;
import ru.zenrenix.taxophone.stubs.DispatchServerStub;

@RunWith(RobolectricTestRunner.class)
public class SelectCrewActivityTest {

    private static final int CREW = 7;

    private DispatchServerStub server;
    private ActivityController<SelectCrewActivity> controller;
    private SelectCrewActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new DispatchServerStub();
        System.setProperty(ServerApi.BASE_URL_PROPERTY, server.getBaseUrl());
        SettingsManager.init(RuntimeEnvironment.getApplication());
        OrderManager.reset();
        PaymentManager.getInstance().clear();
        CrewsManager.getInstance().clear();
        server.addCrewType("econom", "Econom", false, 100, 20);
        server.addCrew(CREW, "Ivan", "Kia Rio", "+79000000007", "econom", 55.751, 37.618);
        CrewTypesManager.getInstance().setNeedsReload(true);
        CrewTypesManager.getInstance().loadCrewTypes().blockingGet();
        OrderManager.getInstance().getOrderDraft().setRoute(Arrays.asList(point(55.75, 37.62), point(55.76, 37.64)));
    }

    @After
    public void stopServer() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        OrderManager.reset();
        server.stop();
        System.clearProperty(ServerApi.BASE_URL_PROPERTY);
    }

    @Test
    public void anExistingOrderOpensOnItsState() throws Exception {
        long orderId = OrderManager.getInstance().createOrder().blockingGet().getOrderId();
        server.assignCrew(orderId, CREW);
        open();
        UpdateManager.getInstance().restart();
        waitUntil(() -> OrderManager.getInstance().getAssignedCrew() != null);
        assertTrue(activity.getWindow().getDecorView().isShown());
    }

    private void open() {
        controller = Robolectric.buildActivity(SelectCrewActivity.class).create().start().resume().visible();
        activity = controller.get();
        settle();
    }

    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static Location point(double lat, double lon) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }
}
