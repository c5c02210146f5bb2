/*
 * Fills in an order draft's options through the screen's dialogs and checks the preliminary cost
 * shown after each change. The device location comes from the LocationManager shadow, and the fake
 * server knows one promo code worth 30. Each dialog is found by its fragment tag, given text in
 * its input, and confirmed with its positive button. Cost strings are turned into numbers by
 * removing everything except digits and dots, so tips of 50 must add 50 and the promo must take
 * off 30.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.orders.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;

@RunWith(RobolectricTestRunner.class)
public class SelectCrewOptionsTest extends SelectCrewActivityTestBase {

    @Test
    public void theDraftsOptionsChangeItsPreliminaryCost() throws Exception {
        // GPS is enabled and given a last known location, so the screen finds a device location to
        // build the draft around.
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setLastKnownLocation(LocationManager.GPS_PROVIDER, point(55.75, 37.62));
        server.addPromoCode("SPRING", 30, "30 off");
        open();
        // Waits until the cost text contains a digit, which shows a price has been displayed.
        waitUntil(() -> costText().matches(".*\\d.*"));
        String first = costText();
        assertEquals(activity.getString(R.string.order_content_placeholder_list),
                ((TextView) activity.findViewById(R.id.order_content_info)).getText().toString());

        // A sum that is not a number and a code the server does not know are refused in their
        // dialogs, which stay open for another entry.
        AlertDialog tips = enter(R.id.order_content_tips, "TIPS_DIALOG_TAG", ".");
        // A lone "." is refused with an error; the same dialog object then takes "50", which shows
        // it stayed open.
        assertEquals(activity.getString(R.string.tips_dialog_not_number), error(tips));
        String withTips = costAfter(() -> type(tips, "50"));
        AlertDialog promo = enter(R.id.order_content_promo, "PROMO_CODE_DIALOG_TAG", "WINTER");
        waitUntil(() -> error(promo) != null);
        assertEquals(activity.getString(R.string.promo_code_unknown), error(promo));
        // The unknown code must leave the draft with no promo code.
        assertNull(OrderManager.getInstance().getOrderDraft().getPromoCode());
        String withPromo = costAfter(() -> type(promo, "SPRING"));
        enter(R.id.order_content_comment, "ADD_COMMENT_DIALOG_TAG", "At the gate");
        activity.findViewById(R.id.order_content_payment).performClick();
        settle();
        // List item 1 selects card payment, as checked below.
        dialog("PAYMENT_METHOD_DIALOG_TAG").getListView().performItemClick(null, 1, 1);
        settle();

        OrderDraft draft = OrderManager.getInstance().getOrderDraft();
        assertEquals(50, draft.getTips(), 0);
        assertEquals("SPRING", draft.getPromoCode());
        assertEquals("At the gate", draft.getComment());
        assertEquals(OrderDraft.PAYMENT_CARD, draft.getPaymentMethod());
        // For example, a first cost of 300 must give 350 with tips and 320 with the promo.
        assertEquals(cost(first) + 50, cost(withTips), 0.01);
        assertEquals(cost(withTips) - 30, cost(withPromo), 0.01);
    }

    // Makes the change and waits for the cost it leads to.
    private String costAfter(Runnable change) throws InterruptedException {
        String before = costText();
        change.run();
        // Requiring the text to differ from the one before the change means the returned cost
        // reflects this change; requiring a digit skips any text without a number.
        waitUntil(() -> costText().matches(".*\\d.*") && !costText().equals(before));
        return costText();
    }

    private String costText() {
        return ((TextView) activity.findViewById(R.id.order_content_cost_text)).getText().toString();
    }

    private AlertDialog enter(int option, String tag, String text) {
        activity.findViewById(option).performClick();
        settle();
        AlertDialog dialog = dialog(tag);
        type(dialog, text);
        return dialog;
    }

    /**
     * Settling after the positive click lets the dialog's result, or its error, be applied before
     * the caller reads it.
     */
    private void type(AlertDialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.input_dialog_text)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Returns null when the input has no error set.
     */
    private static String error(AlertDialog dialog) {
        CharSequence error = ((EditText) dialog.findViewById(R.id.input_dialog_text)).getError();
        return error != null ? error.toString() : null;
    }

    /**
     * The dialog fragment is looked up by tag; if none is shown under that tag, the cast call on
     * null throws.
     */
    private AlertDialog dialog(String tag) {
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * For example, "1 250.50" becomes "1250.50" and parses to 1250.5; text left with two dots
     * would throw NumberFormatException.
     */
    private static double cost(String text) {
        return Double.parseDouble(text.replaceAll("[^0-9.]", ""));
    }
}
