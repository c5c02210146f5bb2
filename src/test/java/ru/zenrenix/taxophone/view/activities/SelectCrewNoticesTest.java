/*
 * Checks the notices shown around a running order: the orders badge, the penalty message, the
 * referral link warning, and lost network. Lost network is simulated by calling onLost on every
 * ConnectivityManager callback that the shadow holds. Where requests have to fail, the ServerApi
 * base URL property also points at a closed local port. Those failures are counted in ShadowLog's
 * ErrorLogger entries. Restoring the property and calling onAvailable on the same callbacks brings
 * the screen back online.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.Arrays;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.orders.OrderManager;
import ru.zenrenix.taxophone.core.server.ServerApi;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;

/**
 * What the screen tells the client besides the order: the orders badge and the way to the
 * orders, the penalty, the referral link that can't be used now, and the lost network.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewNoticesTest extends SelectCrewActivityTestBase {

    @Test
    public void theBadgeCountsTheOrdersThePenaltyAndTheReferralWarningShowAndTheBadgeLeadsToTheOrders() throws Exception {
        // A first order gets a crew and is cancelled before a second, live order is made; the test
        // then expects a badge of 1 and the penalty message.
        long cancelled = createOrder();
        server.assignCrew(cancelled, CREW);
        OrderManager.getInstance().cancelOrder().blockingAwait();
        long orderId = createOrder();
        server.assignCrew(orderId, CREW);
        // The deep link carries a promo while an order is in progress, so the screen is expected
        // to warn that the link can't be used with the current order.
        open(new Intent(RuntimeEnvironment.getApplication(), SelectCrewActivity.class)
                .setData(Uri.parse("taxophone://order?promo=FRIEND")));
        tick();
        TextView badge = activity.findViewById(R.id.orders_count);
        waitUntil(() -> "1".contentEquals(badge.getText()) && badge.isShown());
        TextView penalty = activity.findViewById(R.id.penalty_msg);
        waitUntil(penalty::isShown);
        assertEquals(activity.getString(R.string.penalty_snackbar_msg), penalty.getText().toString());
        TextView warning = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.activity_referral_link_warning_current_order), warning.getText().toString());

        // Tapping the orders area must both start OrdersActivity and finish this screen.
        activity.findViewById(R.id.orders_clickable).performClick();
        assertEquals(OrdersActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aReferralLinkThatComesWhileTheScreenIsOpenIsWarnedOf() throws Exception {
        long orderId = createOrder();
        server.assignCrew(orderId, CREW);
        open();
        // The same link, delivered through newIntent to the screen that is already open, must
        // raise the same warning.
        controller.newIntent(new Intent(RuntimeEnvironment.getApplication(), SelectCrewActivity.class)
                .setData(Uri.parse("taxophone://order?promo=FRIEND")));
        settle();
        TextView warning = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.activity_referral_link_warning_current_order), warning.getText().toString());
    }

    /**
     * Requests that fail while the network is lost (a closed port stands in for it) end nothing; a
     * payment check is made again. Once the network is back the order is followed again, to its end.
     */
    @Test
    public void theOrderIsFollowedAgainOnceTheNetworkIsBack() throws Exception {
        // Card payment with the card declined and the driver arrived puts the order at the place
        // stage, with a snackbar whose action is used below to retry the payment check.
        OrderManager.getInstance().getOrderDraft().setPaymentMethod(OrderDraft.PAYMENT_CARD);
        long orderId = createOrder();
        server.assignCrew(orderId, CREW);
        server.driverArrived(orderId);
        server.setCardDeclined(true);
        open();
        tick();
        TextView stage = activity.findViewById(R.id.order_control_status);
        waitUntil(() -> activity.getString(R.string.order_control_at_place).contentEquals(stage.getText())
                && shown(com.google.android.material.R.id.snackbar_action));
        // Port 0 takes a free port, and closing the socket at the end of the try leaves nothing
        // listening on it, so every connection there fails with ConnectException.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty(ServerApi.BASE_URL_PROPERTY, "http://127.0.0.1:" + closedPort + "/");
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        // Each registered callback is told that the active network is lost, as the system would
        // do.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(network);
        }
        // Clearing the log means the failure count covers only requests made after the network
        // went away.
        ShadowLog.clear();
        tick();
        // Both of the screen's order updates, its state's and its crews', fail to fetch the order.
        waitUntil(() -> failures("fetchOrder") >= 2);
        // The snackbar action retries the payment check; at least two failed checkPayment requests
        // are awaited.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitUntil(() -> failures("checkPayment") >= 2);
        settle();
        // These request failures must not raise any dialog.
        assertNull(ShadowDialog.getLatestDialog());
        // The trip is started and finished on the server while the client can't reach it, so the
        // screen can learn that the order ended only after the network returns.
        server.startTrip(orderId);
        server.finishTrip(orderId);

        System.setProperty(ServerApi.BASE_URL_PROPERTY, server.getBaseUrl());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        // Once back online, the screen must follow the order to its end, finish, and start
        // FinishOrderActivity.
        waitUntil(activity::isFinishing);
        assertEquals(FinishOrderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Counts ErrorLogger entries whose throwable is a ConnectException and whose printed stack
     * trace contains the given name. This is a substring match, so "fetchOrder" would also match a
     * frame named fetchOrders.
     */
    private long failures(String call) {
        return ShadowLog.getLogsForTag("ErrorLogger").stream().filter(log -> log.throwable instanceof ConnectException
                && Arrays.toString(log.throwable.getStackTrace()).contains(call)).count();
    }

    @Test
    public void whileTheNetworkIsLostTheScreenSaysSoAndTheChatKeepsTheMessageUntilItIsBack() throws Exception {
        long orderId = createOrder();
        server.assignCrew(orderId, CREW);
        open();
        tick();
        View chat = activity.findViewById(R.id.order_control_chat);
        waitUntil(() -> chat.getVisibility() == View.VISIBLE);
        // The chat is opened by tapping the status row and then the chat button, so that its
        // offline note can be checked once the network is lost.
        activity.findViewById(R.id.order_control_status).performClick();
        chat.performClick();
        settle();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(network);
        }
        settle();
        // While offline, both the screen's no-connection notice and the chat's offline note must
        // show; the message is then typed and sent.
        assertTrue(activity.findViewById(R.id.no_connection).isShown());
        assertTrue(activity.findViewById(R.id.chat_offline).isShown());
        ((EditText) activity.findViewById(R.id.chat_input)).setText("Wait for me");
        activity.findViewById(R.id.chat_send).performClick();

        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        settle();
        // Once the network is back, the no-connection view must be gone from the hierarchy, not
        // only hidden.
        assertNull(activity.findViewById(R.id.no_connection));
        assertFalse(activity.findViewById(R.id.chat_offline).isShown());
        // The message sent while offline must reach the order's chat after the network returns,
        // and it must arrive exactly once.
        waitUntil(() -> OrderManager.getInstance().getChatMessages().size() == 1);
        assertEquals("Wait for me", OrderManager.getInstance().getChatMessages().get(0).getText());
    }
}
