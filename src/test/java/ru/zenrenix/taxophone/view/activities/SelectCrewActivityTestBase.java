/*
 * Shared fixture for SelectCrewActivity tests. Before each test it points ServerApi at a new
 * DispatchServerStub and clears the singleton managers. It then seeds one crew type and crew CREW,
 * loads crew types synchronously and gives the draft a two-point route. After each test it
 * destroys any opened activity, resets the order and payment state, and stops the server.
 * Subclasses call createOrder, open and tick, then use waitUntil because the screen's results
 * arrive on background threads.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import ru.zenrenix.taxophone.core.crew_types.CrewTypesManager;
import ru.zenrenix.taxophone.core.crews.CrewsManager;
import ru.zenrenix.taxophone.core.orders.OrderManager;
import ru.zenrenix.taxophone.core.payment.GpayClient;
import ru.zenrenix.taxophone.core.payment.PaymentManager;
import ru.zenrenix.taxophone.core.server.ServerApi;
import ru.zenrenix.taxophone.core.settings.SettingsManager;
import ru.zenrenix.taxophone.core.updates.UpdateManager;
import ru.zenrenix.taxophone.stubs.DispatchServerStub;

/**
 * Starts the crew selection screen against the dispatch server's stand-in, seeded with one crew
 * type and one crew near the draft's route, and waits for what the screen does in the background.
 */
public abstract class SelectCrewActivityTestBase {

    /**
     * Subclasses pass this id to assignCrew and moveDriver to refer to the seeded crew.
     */
    protected static final int CREW = 7;

    protected DispatchServerStub server;
    protected ActivityController<SelectCrewActivity> controller;
    protected SelectCrewActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new DispatchServerStub();
        System.setProperty(ServerApi.BASE_URL_PROPERTY, server.getBaseUrl());
        SettingsManager.init(RuntimeEnvironment.getApplication());
        // The managers are singletons that keep their state across tests in one process, so they
        // are cleared before seeding.
        OrderManager.reset();
        PaymentManager.getInstance().clear();
        CrewsManager.getInstance().clear();
        server.addCrewType("econom", "Econom", false, 100, 20);
        server.addCrew(CREW, "Ivan", "Kia Rio", "+79000000007", "econom", 55.751, 37.618);
        // Forcing a reload makes the load hit this test's server. blockingGet waits, so the crew
        // types exist before any screen opens.
        CrewTypesManager.getInstance().setNeedsReload(true);
        CrewTypesManager.getInstance().loadCrewTypes().blockingGet();
        // The route must be set before createOrder, which sends the draft to the server.
        OrderManager.getInstance().getOrderDraft().setRoute(Arrays.asList(point(55.75, 37.62), point(55.76, 37.64)));
    }

    @After
    public void stopServer() {
        // controller is null when the test never opened the screen.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        OrderManager.reset();
        // Resets the holds-paid flag a test can set on the GpayClient singleton.
        GpayClient.getInstance().setHoldsPaid(false);
        server.stop();
        System.clearProperty(ServerApi.BASE_URL_PROPERTY);
    }

    /**
     * Creates the draft's order on the server, as a screen before this one would, and returns its id.
     */
    protected long createOrder() {
        // blockingGet runs the request to completion on the test thread.
        return OrderManager.getInstance().createOrder().blockingGet().getOrderId();
    }

    /**
     * Makes the device's location known at the draft's pickup, as a new order with crew choice needs.
     */
    protected void locateDevice() {
        // Puts the last known GPS fix at the route's first point.
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, point(55.75, 37.62));
    }

    protected void open() {
        open(new Intent(RuntimeEnvironment.getApplication(), SelectCrewActivity.class));
    }

    protected void open(Intent intent) {
        // Lifecycle steps are called one by one, then one second of looper time lets the first
        // layout and animations run.
        controller = Robolectric.buildActivity(SelectCrewActivity.class, intent).create().start().resume().visible();
        activity = controller.get();
        settle();
    }

    /**
     * Ticks the update clock at once, so the screen fetches the order without waiting a period.
     */
    protected void tick() {
        // Restarting the update clock triggers an immediate fetch; server changes made before this
        // show only after it.
        UpdateManager.getInstance().restart();
    }

    protected void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    protected void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is twenty seconds of wall time. Each pass sleeps 20 ms for background
        // threads, then runs 50 ms of looper time.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * A missing view counts as not shown, since some panels are created only on demand.
     */
    protected boolean shown(int id) {
        android.view.View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    protected static Location point(double lat, double lon) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }
}
