package ru.zenrenix.taxophone.provider.payment_provider.models;

import org.json.JSONObject;

/**
 * What the server says of the current order's payment: the payment type was changed (the card
 * could not pay), the client has to confirm the payment, or the hold on the card succeeded.
 */
public class PaymentOptions {

    private final boolean paymentTypeChanged;
    private final boolean paymentConfirmationNeeded;
    private final boolean holdSuccessful;

    public PaymentOptions(JSONObject json) {
        paymentTypeChanged = json.optBoolean("payment_type_changed");
        paymentConfirmationNeeded = json.optBoolean("needs_confirmation");
        holdSuccessful = json.optBoolean("hold_successful");
    }

    public boolean isPaymentTypeChanged() {
        return paymentTypeChanged;
    }

    public boolean needsPaymentConfirmation() {
        return paymentConfirmationNeeded;
    }

    public boolean isHoldSuccessful() {
        return holdSuccessful;
    }
}
