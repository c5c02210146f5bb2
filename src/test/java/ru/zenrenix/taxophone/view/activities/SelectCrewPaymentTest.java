package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.orders.OrderManager;
import ru.zenrenix.taxophone.core.payment.GpayClient;
import ru.zenrenix.taxophone.core.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;

/**
 * Paying for the order: Google Pay's hold and refund, the card's authorisation, the balance that
 * falls short, and the payment type the server changes.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewPaymentTest extends SelectCrewActivityTestBase {

    private void openAutoSearch(String paymentMethod) {
        OrderManager.getInstance().getOrderDraft().setPaymentMethod(paymentMethod);
        OrderManager.getInstance().setAutoSearchPending(true);
        open();
    }

    @Test
    public void googlePayHoldsTheOrdersCostAndGivesItBackWhenTheOrderIsCancelled() throws Exception {
        GpayClient.getInstance().setHoldsPaid(true);
        openAutoSearch(OrderDraft.PAYMENT_GPAY);
        waitUntil(() -> OrderManager.getInstance().isOrderCreated());
        GpayTransaction held = PaymentManager.getInstance().getGpayState().getTransaction();
        assertEquals(GpayTransaction.HELD, held.getState());
        assertEquals(PaymentManager.getInstance().getOrderCost(OrderManager.getInstance().getOrderId()).blockingGet(), held.getAmount(), 0);

        activity.onCancelOrderRequested(null, null);
        waitUntil(() -> PaymentManager.getInstance().getGpayState().getTransaction().getState().equals(GpayTransaction.REFUNDED));
    }

    @Test
    public void anOrderIsRefusedWhileGooglePayHoldsNothing() throws Exception {
        openAutoSearch(OrderDraft.PAYMENT_GPAY);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Nothing is held with Google Pay", message.getText().toString());
        assertFalse(OrderManager.getInstance().isOrderCreated());
    }

    @Test
    public void theCardIsAuthorisedByTheAmountHeldOrOnTheBanksForm() throws Exception {
        OrderManager.getInstance().getOrderDraft().setPaymentMethod(OrderDraft.PAYMENT_CARD);
        server.setCardAuth("amount", null);
        createOrder();
        open();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("CARD_AUTH_DIALOG_TAG") != null);
        controller.pause().stop().destroy();

        server.setCardAuth("web_form", "https://bank.example/form");
        open();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(PaymentAuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("https://bank.example/form", PaymentManager.getInstance().getAuthUrl());
    }

    @Test
    public void aBalanceShortOfTheCostAsksToRefill() throws Exception {
        server.setBalance(50, true);
        openAutoSearch(OrderDraft.PAYMENT_BALANCE);
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("INSUFFICIENT_FUNDS_REFILL_DIALOG_TAG") != null);
        assertFalse(OrderManager.getInstance().isOrderCreated());
    }

    @Test
    public void aCardThatIsDeclinedAfterTheOrderIsMadeTurnsItToCashWithANotice() throws Exception {
        OrderManager.getInstance().getOrderDraft().setPaymentMethod(OrderDraft.PAYMENT_CARD);
        long orderId = createOrder();
        server.assignCrew(orderId, CREW);
        server.setCardDeclined(true);
        open();
        waitUntil(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        TextView notice = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.select_crew_status_view_payment_type_changed_msg), notice.getText().toString());
    }
}
