/*
 * Robolectric tests that drive OrderManager against a DispatchServerStub. Each test changes the
 * stub's state (crews, blacklist, balance, surge, driver moves), then creates, tracks, cancels or
 * pays for an order and checks the result through the manager's own getters. OrderManager,
 * PaymentManager, CrewsManager and CrewTypesManager are shared singletons, so setup resets them
 * and points ServerApi at the stub through a system property. Each test starts from a fresh
 * two-point route and two crews of one type, one at the pickup and one farther away. create blocks
 * on createOrder, so each step has finished before the next assert.
 */
package ru.zenrenix.taxophone.core.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import io.reactivex.subscribers.TestSubscriber;
import ru.zenrenix.taxophone.core.crew_types.CrewTypesManager;
import ru.zenrenix.taxophone.core.crews.CrewsManager;
import ru.zenrenix.taxophone.core.payment.GpayClient;
import ru.zenrenix.taxophone.core.payment.PaymentManager;
import ru.zenrenix.taxophone.core.server.ServerApi;
import ru.zenrenix.taxophone.core.settings.SettingsManager;
import ru.zenrenix.taxophone.core.updates.UpdateManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.stubs.DispatchServerStub;

@RunWith(RobolectricTestRunner.class)
public class OrderManagerTest {

    /**
     * Crew ids in the stub: the near crew sits at the pickup point, and the far crew is several
     * kilometres to the north-east.
     */
    private static final int NEAR_CREW = 7;
    private static final int FAR_CREW = 8;

    private DispatchServerStub server;

    @Before
    public void startServer() throws Exception {
        server = new DispatchServerStub();
        // Set before any manager makes a request, so that requests from this test go to the stub's
        // base URL.
        System.setProperty(ServerApi.BASE_URL_PROPERTY, server.getBaseUrl());
        SettingsManager.init(RuntimeEnvironment.getApplication());
        // The managers are singletons kept between tests, so this clears the previous test's
        // order, payment and crew data.
        OrderManager.reset();
        PaymentManager.getInstance().clear();
        CrewsManager.getInstance().clear();
        // Both crews below use this one crew type.
        server.addCrewType("econom", "Econom", false, 100, 20);
        server.addCrew(NEAR_CREW, "Ivan", "Kia Rio", "+79000000007", "econom", 55.751, 37.618);
        server.addCrew(FAR_CREW, "Petr", "Skoda Octavia", "+79000000008", "econom", 55.80, 37.70);
        // Makes the loadCrewTypes call in newDraft fetch the type just added to the stub.
        CrewTypesManager.getInstance().setNeedsReload(true);
        newDraft();
    }

    @After
    public void stopServer() {
        OrderManager.reset();
        // The hold-paid flag lives on the GpayClient singleton, so it is switched off here to keep
        // it from leaking into the next test.
        GpayClient.getInstance().setHoldsPaid(false);
        server.stop();
        System.clearProperty(ServerApi.BASE_URL_PROPERTY);
    }

    @Test
    public void theServerRefusesAnOrderForWhatItHolds() throws Exception {
        OrderManager manager = OrderManager.getInstance();
        OrderDraft draft = manager.getOrderDraft();

        // The refusals run one after another against the same draft, and each setting is undone or
        // made irrelevant before the next create.
        server.setBlacklisted(true);
        assertTrue(create().isBlacklisted());
        server.setBlacklisted(false);

        // A crew type the stub does not know makes the create fail; afterwards the types are
        // reloaded from the stub.
        draft.setCrewType(new CrewType(new JSONObject().put("id", "van")));
        assertTrue(create().isFailed());
        CrewTypesManager.getInstance().setNeedsReload(true);
        CrewTypesManager.getInstance().loadCrewTypes().blockingGet();

        // A limit of zero active orders rejects the create, and a limit of three lets the later
        // cases reach their own checks.
        server.setMaxActiveOrders(0);
        assertTrue(create().isRejected());
        server.setMaxActiveOrders(3);

        // A declined card gives payment rejected, and the balance method then gives payment
        // required. setBalance(50, true) gives insufficient funds, and switching to cash takes the
        // card and balance settings out of play.
        draft.setPaymentMethod(OrderDraft.PAYMENT_CARD);
        server.setCardDeclined(true);
        assertTrue(create().isPaymentRejected());
        draft.setPaymentMethod(OrderDraft.PAYMENT_BALANCE);
        assertTrue(create().isPaymentRequired());
        server.setBalance(50, true);
        assertTrue(create().isInsufficientFunds());
        draft.setPaymentMethod(OrderDraft.PAYMENT_CASH);

        // Choosing the far crew makes the create report busy crews; the choice is then cleared
        // again.
        manager.setSelectedCrew(crew(FAR_CREW));
        assertTrue(create().isCrewsBusy());
        manager.setSelectedCrew(null);

        // With the near crew moved far off, neither crew is close to the pickup, so the create
        // reports no crews.
        server.moveDriver(NEAR_CREW, 56.5, 38.5);
        assertTrue(create().isNoCrews());

        // Without addresses the draft is invalid, and after all these refusals no order has become
        // current.
        manager.resetAddresses();
        assertTrue(create().isInvalidOrderData());
        assertNull(manager.getCurrentOrder());
    }

    @Test
    public void aCreatedOrderBecomesCurrentAndAWarningWaitsForConfirmation() throws Exception {
        OrderManager manager = OrderManager.getInstance();
        // With a surge factor, the create returns a warning instead of an order. The order becomes
        // current only after setOrderResponse and confirmOrder.
        server.setSurge(1.5);
        OrderForCreatingResponse warning = create();
        assertTrue(warning.hasWarning());
        assertNull(manager.getCurrentOrder());
        manager.setOrderResponse(warning);
        manager.confirmOrder().blockingAwait();
        assertEquals(warning.getOrderId(), manager.getOrderId());
        assertEquals("new", manager.getCurrentOrder().getState());
        assertTrue(manager.isOrderConfirmed());

        // With the surge back at 1 and a chosen crew, the order is created directly in
        // waiting_confirm.
        server.setSurge(1);
        manager.setSelectedCrew(crew(NEAR_CREW));
        OrderForCreatingResponse created = create();
        assertTrue(created.isCreated());
        assertTrue(created.isCrewAvailable());
        assertEquals("waiting_confirm", manager.getCurrentOrder().getState());
        assertTrue(manager.isOrderTracked(String.valueOf(created.getOrderId())));
        // Both orders from this test are tracked, so the first emission of order states has two
        // entries.
        assertEquals(2, manager.observeOrderStates().blockingFirst().size());
    }

    @Test
    public void theOrderIsFollowedThroughTheDriversStates() throws Exception {
        OrderManager manager = OrderManager.getInstance();
        long orderId = create().getOrderId();
        // Tracking starts first, so the updates that awaitState triggers deliver each stub change
        // to the subscriber.
        manager.startOrderTracking();
        TestSubscriber<Order> updates = manager.observeOrder().test();
        awaitState(updates, "new");
        // In state new, the search for a crew is still running.
        assertTrue(manager.isCrewSearchInProgress());

        server.assignCrew(orderId, NEAR_CREW);
        awaitState(updates, "crew_assigned");
        assertEquals(NEAR_CREW, manager.getAssignedCrew().getId());
        assertEquals(NEAR_CREW, manager.getTrackedCrew().getId());
        assertTrue(manager.isChatAvailable());

        // After the driver refuses, the assignment is cleared, but crews still count as available
        // for a new search.
        server.driverCancels(orderId);
        awaitState(updates, "driver_refused");
        assertNull(manager.getAssignedCrew());
        assertTrue(manager.checkCrewsAvailability().blockingGet());

        server.assignCrew(orderId, NEAR_CREW);
        server.driverOnTheWay(orderId);
        awaitState(updates, "moving_to_source_address");
        // The message is sent before the arrival, so by the time crew_at_place is seen it counts
        // as one unread message.
        server.sendDriverMessage(orderId, "I am on my way");
        server.driverArrived(orderId);
        awaitState(updates, "crew_at_place");
        assertTrue(manager.isCrewAtSourceAddress());
        assertEquals(1, manager.getUnreadMessagesCount());

        // With updates stopped, restarting UpdateManager delivers nothing: the count is unchanged
        // after 300 ms. resetUpdates resumes delivery, and client_inside then arrives.
        manager.stopOrderUpdates();
        Thread.sleep(300);
        int seen = updates.valueCount();
        server.startTrip(orderId);
        UpdateManager.getInstance().restart();
        Thread.sleep(300);
        assertEquals(seen, updates.valueCount());
        manager.resetUpdates();
        awaitState(updates, "client_inside");

        server.finishTrip(orderId);
        awaitState(updates, "finished");
        // A finished order is no longer active and can't be cancelled.
        assertFalse(manager.isOrderActive());
        assertFalse(manager.canCancelOrder());
        updates.dispose();
    }

    @Test
    public void aCrewIsAvailableWhileFreeAndNearThePickupPoint() throws Exception {
        OrderManager manager = OrderManager.getInstance();
        // The near crew is free and close to the pickup, and the far crew is too far away.
        manager.setSelectedCrew(crew(NEAR_CREW));
        assertTrue(manager.checkCrewAvailability().blockingGet());
        manager.setSelectedCrew(crew(FAR_CREW));
        assertFalse(manager.checkCrewAvailability().blockingGet());

        // The order made with the near crew stays on the stub after OrderManager.reset, so a fresh
        // manager sees that crew as busy. With no crew chosen, no free crew is nearby either.
        manager.setSelectedCrew(crew(NEAR_CREW));
        create();
        OrderManager.reset();
        newDraft();
        OrderManager other = OrderManager.getInstance();
        other.setSelectedCrew(crew(NEAR_CREW));
        assertFalse(other.checkCrewAvailability().blockingGet());
        other.setSelectedCrew(null);
        assertFalse(other.checkCrewsAvailability().blockingGet());
        // Moves the far crew to within about 0.002 degrees of the pickup point, which makes it
        // available.
        server.moveDriver(FAR_CREW, 55.752, 37.621);
        assertTrue(other.checkCrewsAvailability().blockingGet());
    }

    @Test
    public void aCancellationAfterTheCrewIsAssignedCostsAPenalty() throws Exception {
        OrderManager manager = OrderManager.getInstance();
        // Cancelling before any crew is assigned ends in canceled with no penalty.
        create();
        manager.cancelOrder().blockingAwait();
        assertEquals("canceled", manager.getCurrentOrder().getState());
        assertFalse(manager.hasPenalty());

        long orderId = create().getOrderId();
        // refreshOrderState pulls the assignment into the manager, so the cancel happens with a
        // crew assigned.
        server.assignCrew(orderId, NEAR_CREW);
        manager.refreshOrderState().blockingAwait();
        assertTrue(manager.canCancelOrder());
        manager.cancelOrder().blockingAwait();
        assertTrue(manager.hasPenalty());
        assertTrue(manager.isPenaltyPending());
        // setPenaltyShown clears the pending flag while hasPenalty stays true, and the next
        // preliminary cost carries a penalty of 100.
        manager.setPenaltyShown();
        assertFalse(manager.isPenaltyPending());
        assertEquals(100, manager.calculatePreliminaryCost(manager.getOrderRequest()).blockingGet().getPenalty(), 0);
    }

    @Test
    public void googlePayHoldsNothingSoTheOrderIsRejectedUntilATestPays() throws Exception {
        OrderManager manager = OrderManager.getInstance();
        PaymentManager payment = PaymentManager.getInstance();
        manager.getOrderDraft().setPaymentMethod(OrderDraft.PAYMENT_GPAY);
        manager.calculatePreliminary(manager.getOrderRequest()).blockingGet();

        // While holds are unpaid, the transaction is UNPAID, no hold is active and the create is
        // rejected for payment.
        assertEquals(GpayTransaction.UNPAID, payment.loadGpayTransaction().blockingGet().getState());
        assertFalse(payment.getGpayState().isHoldActive());
        assertTrue(create().isPaymentRejected());

        // Once holds are paid, the transaction is held, the order is created and its payment check
        // passes. cancel then releases the hold and leaves the transaction REFUNDED.
        GpayClient.getInstance().setHoldsPaid(true);
        assertTrue(payment.loadGpayTransaction().blockingGet().isHeld());
        assertTrue(create().isCreated());
        assertTrue(payment.checkPayment(manager.getCurrentOrder(), true).blockingGet());
        assertTrue(payment.getPaymentOptions().isHoldSuccessful());
        payment.cancel().blockingAwait();
        assertFalse(payment.getGpayState().isHoldActive());
        assertEquals(GpayTransaction.REFUNDED, payment.getGpayState().getTransaction().getState());
    }

    /**
     * Reloads the crew types from the stub and gives the draft a two-point route, pickup then
     * destination, about 1.7 km apart.
     */
    private void newDraft() {
        CrewTypesManager.getInstance().setNeedsReload(true);
        CrewTypesManager.getInstance().loadCrewTypes().blockingGet();
        OrderManager.getInstance().getOrderDraft().setRoute(Arrays.asList(point(55.75, 37.62), point(55.76, 37.64)));
    }

    private OrderForCreatingResponse create() {
        // Blocks until the stub answers, so the asserts see both the response and the manager's
        // updated state.
        return OrderManager.getInstance().createOrder().blockingGet();
    }

    private ru.zenrenix.taxophone.provider.crews_provider.models.Crew crew(int id) throws Exception {
        // Builds a crew that holds only its id; the tests pass it to setSelectedCrew.
        return new ru.zenrenix.taxophone.provider.crews_provider.models.Crew(new JSONObject().put("id", id));
    }

    private static Location point(double lat, double lon) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    // Ticks the update clock until the order's last update carries the state.
    private static void awaitState(TestSubscriber<Order> updates, String state) throws InterruptedException {
        // Waits at most five seconds and fails the test on timeout.
        long deadline = System.currentTimeMillis() + 5_000;
        // Only the latest emission counts, so an earlier state in the stream does not end the
        // wait.
        while (updates.valueCount() == 0 || !state.equals(last(updates.values()).getState())) {
            assertTrue("timed out waiting for " + state, System.currentTimeMillis() < deadline);
            // The 50 ms sleep gives the restarted updates time to arrive before the state is
            // checked again.
            UpdateManager.getInstance().restart();
            Thread.sleep(50);
        }
    }

    private static Order last(List<Order> orders) {
        // Callers check valueCount first, because an empty list would throw here.
        return orders.get(orders.size() - 1);
    }
}
