/*
 * Lets the client pick a payment method from a plain list and hands the chosen PAYMENT_ code to
 * the callback set beforehand. The labels come from a string array resource, and the tapped
 * position is mapped to a code through METHODS, so the two must keep the same order and length.
 */
package ru.zenrenix.taxophone.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialog;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;

/**
 * The choice of the order's payment method: cash, card, Google Pay or the balance.
 */
public class PaymentMethodDialog extends BaseDialog {

    /**
     * Told the payment method the client chose.
     */
    public interface Callback {
        default void onPaymentMethodSelected(String paymentMethod) {
        }
    }

    /**
     * Indexed by the position tapped in payment_method_names: position 2 gives PAYMENT_GPAY. The
     * resource array must list the same four methods in this order.
     */
    private static final String[] METHODS = {
            OrderDraft.PAYMENT_CASH, OrderDraft.PAYMENT_CARD, OrderDraft.PAYMENT_GPAY, OrderDraft.PAYMENT_BALANCE
    };

    private Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.payment_method_dialog_title)
                .setItems(R.array.payment_method_names, (d, which) -> {
                    // With no callback set, a tap only closes the dialog, as setItems does on any
                    // pick.
                    if (callback != null) {
                        callback.onPaymentMethodSelected(METHODS[which]);
                    }
                })
                .create();
    }
}
