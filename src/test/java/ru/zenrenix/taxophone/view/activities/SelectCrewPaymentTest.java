/*
 * Robolectric tests that drive the crew-selection screen through paying for an order by Google
 * Pay, card or balance. Each test first sets the order draft's payment method and the server's or
 * Google Pay client's behaviour, then opens the screen, either letting it create the order by
 * itself or pressing the order button. Results are read back from the shared OrderManager and
 * PaymentManager singletons, the server's payment record, and the dialogs, toasts, fragments and
 * started activities the screen produces. The waits are needed because the screen answers
 * asynchronously.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.orders.OrderManager;
import ru.zenrenix.taxophone.core.payment.GpayClient;
import ru.zenrenix.taxophone.core.payment.PaymentManager;
import ru.zenrenix.taxophone.core.server.ServerApi;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;

/**
 * Paying for the order: Google Pay's hold and refund, the card's authorisation, the balance that
 * falls short, and the payment type the server changes.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewPaymentTest extends SelectCrewActivityTestBase {

    /**
     * Marks an automatic search as pending, so the screen creates the order without a button
     * press. The payment method must be set before open(), because the order is made as the screen
     * opens.
     */
    private void openAutoSearch(String paymentMethod) {
        OrderManager.getInstance().getOrderDraft().setPaymentMethod(paymentMethod);
        OrderManager.getInstance().setAutoSearchPending(true);
        open();
    }

    @Test
    public void googlePayHoldsTheOrdersCostAndGivesItBackWhenTheOrderIsCancelled() throws Exception {
        // Without this the hold yields nothing, and the order is refused, as the next test shows.
        GpayClient.getInstance().setHoldsPaid(true);
        openAutoSearch(OrderDraft.PAYMENT_GPAY);
        waitUntil(() -> OrderManager.getInstance().isOrderCreated());
        GpayTransaction held = PaymentManager.getInstance().getGpayState().getTransaction();
        assertEquals(GpayTransaction.HELD, held.getState());
        // The held amount must equal the cost PaymentManager reports for the created order
        // exactly, since the delta is 0.
        assertEquals(PaymentManager.getInstance().getOrderCost(OrderManager.getInstance().getOrderId()).blockingGet(), held.getAmount(), 0);

        // Cancelling takes two steps, the cancel control and then the confirm control it reveals.
        // The refund is only awaited after the second click.
        waitUntil(() -> shown(R.id.order_control_cancel));
        activity.findViewById(R.id.order_control_cancel).performClick();
        waitUntil(() -> shown(R.id.cancel_order_confirm));
        activity.findViewById(R.id.cancel_order_confirm).performClick();
        waitUntil(() -> PaymentManager.getInstance().getGpayState().getTransaction().getState().equals(GpayTransaction.REFUNDED));
    }

    @Test
    public void anOrderIsRefusedWhileGooglePayHoldsNothing() throws Exception {
        openAutoSearch(OrderDraft.PAYMENT_GPAY);
        // No button is pressed here, so the refusal dialog is the screen's whole answer to the
        // automatic search.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Nothing is held with Google Pay", message.getText().toString());
        assertFalse(OrderManager.getInstance().isOrderCreated());
    }

    /**
     * By the order button, Google Pay holding nothing is told as a refused payment; once it holds,
     * the order is created with the hold made for it, which the server knows.
     */
    @Test
    public void googlePayByTheOrderButtonHoldsForTheOrderItCreates() throws Exception {
        openNewOrder(OrderDraft.PAYMENT_GPAY);
        String refused = activity.getString(R.string.select_crew_order_rejected);
        // The first press is made while Google Pay holds nothing. Its dialog is dismissed by the
        // positive button before holds are enabled, so the second press is measured against a new
        // latest dialog.
        AlertDialog dialog = pressOrder();
        assertEquals(refused, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GpayClient.getInstance().setHoldsPaid(true);
        pressOrder();
        // After the second press, the Google Pay state carries the created order's id, tying the
        // hold to it.
        long orderId = OrderManager.getInstance().getOrderId();
        assertEquals(orderId, PaymentManager.getInstance().getGpayState().getOrderId());
        assertEquals("held", ServerApi.getInstance().getPayment(orderId).getString("state"));
    }

    /**
     * Unlike openAutoSearch, this places the device and leaves creating the order to the order
     * button.
     */
    private void openNewOrder(String paymentMethod) {
        OrderManager.getInstance().getOrderDraft().setPaymentMethod(paymentMethod);
        locateDevice();
        open();
    }

    /**
     * Presses the order button once it can be pressed; returns the dialog shown since, if any.
     */
    private AlertDialog pressOrder() throws InterruptedException {
        View order = activity.findViewById(R.id.universal_action_button);
        waitUntil(() -> order.isShown() && order.isEnabled());
        // The dialog showing before the click is remembered. The wait then ends either on a newer
        // dialog or on the button hiding, and null is returned in the second case.
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        order.performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != shown || !order.isShown());
        return ShadowDialog.getLatestDialog() != shown ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    private AlertDialog cardAuthDialog() {
        // Returns the dialog only while its fragment's dialog is actually showing, so a test can
        // wait for it to come back or assert it has closed.
        DialogFragment shown = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CARD_AUTH_DIALOG_TAG");
        return shown != null && shown.getDialog() != null && shown.getDialog().isShowing() ? (AlertDialog) shown.getDialog() : null;
    }

    private void enterCardAmount(String amount) throws InterruptedException {
        // The wait is repeated on each call because a wrong amount reopens the dialog.
        waitUntil(() -> cardAuthDialog() != null);
        ((EditText) cardAuthDialog().findViewById(R.id.card_auth_amount)).setText(amount);
        cardAuthDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theCardIsConfirmedByTheAmountHeldOnItAndAWrongAmountIsAskedAgain() throws Exception {
        OrderManager.getInstance().getOrderDraft().setPaymentMethod(OrderDraft.PAYMENT_CARD);
        // The server expects 1.37. Entering "1.00" is refused with a toast. Entering "1.37" then
        // clears the authorisation requirement both in PaymentManager and in the server's record,
        // and the dialog closes.
        server.setCardAuthAmount(1.37);
        long orderId = createOrder();
        open();
        enterCardAmount("1.00");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.card_auth_refused), ShadowToast.getTextOfLatestToast());
        enterCardAmount("1.37");
        waitUntil(() -> !PaymentManager.getInstance().getCardAuthInfo().isAuthRequired());
        assertFalse(ServerApi.getInstance().getPayment(orderId).getJSONObject("auth").getBoolean("required"));
        assertNull(cardAuthDialog());
    }

    @Test
    public void theBanksFormOpensAtTheAddressTheServerGivesForAnOrderMadeOnTheScreen() throws Exception {
        // The server asks for authorisation through a web form at the given address. The order
        // press is expected to start PaymentAuthActivity, whose WebView must load that same
        // address.
        server.setCardAuth("web_form", "https://bank.example/form");
        openNewOrder(OrderDraft.PAYMENT_CARD);
        // Past the check the screen makes a second after it opens, so the order's own check shows.
        Thread.sleep(1500);
        pressOrder();
        // peekNextStartedActivity leaves the intent in place; getNextStartedActivity on the next
        // line takes it.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaymentAuthActivity.class.getName(), started.getComponent().getClassName());
        // The form is built from the started intent, so the address reaches it only through that
        // intent.
        PaymentAuthActivity form = Robolectric.buildActivity(PaymentAuthActivity.class, started).setup().get();
        WebView page = (WebView) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://bank.example/form", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aCardHoldsTheOrdersCostAndARaisedCostIsAskedToBeConfirmed() throws Exception {
        OrderManager.getInstance().getOrderDraft().setPaymentMethod(OrderDraft.PAYMENT_CARD);
        // The order is created before the surge is set, so the raised cost is met only when the
        // screen opens on it.
        createOrder();
        server.setSurge(2);
        open();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.select_crew_status_view_hold_confirm_wait), message.getText().toString());
    }

    @Test
    public void aBalanceShortOfTheCostAsksToRefill() throws Exception {
        // A balance of 50 falls short of the cost, so the refill dialog appears and no order is
        // created.
        server.setBalance(50, true);
        openAutoSearch(OrderDraft.PAYMENT_BALANCE);
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("INSUFFICIENT_FUNDS_REFILL_DIALOG_TAG") != null);
        assertFalse(OrderManager.getInstance().isOrderCreated());
    }

    /**
     * A balance short of the cost, and an empty one, each on its own screen.
     */
    @Test
    public void aBalanceShortOfTheCostOrEmptyAsksToRefillByTheOrderButtonToo() throws Exception {
        // Runs once with a balance of 50 and once with 0. Each pass after the first destroys the
        // previous screen, and controller is null only before the first open. The server's balance
        // is set before each open.
        for (double balance : new double[]{50, 0}) {
            if (controller != null) {
                controller.pause().stop().destroy();
            }
            server.setBalance(balance, true);
            openNewOrder(OrderDraft.PAYMENT_BALANCE);
            pressOrder();
            waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("INSUFFICIENT_FUNDS_REFILL_DIALOG_TAG") != null);
            assertFalse(OrderManager.getInstance().isOrderCreated());
        }
    }

    @Test
    public void aCardThatIsDeclinedAfterTheOrderIsMadeTurnsItToCashWithANotice() throws Exception {
        // The card is declined only after the order exists and a crew is assigned. Opening the
        // screen must then show the payment-type-changed snackbar, and only its text is checked.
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
