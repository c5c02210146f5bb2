package ru.zenrenix.taxophone.fragments.dialogs;

import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialog;

/**
 * The choice of the payment method, with the callback a screen implements to hear from it.
 */
public class PaymentMethodDialog extends BaseDialog {

    /**
     * Implemented by the screen that uses this dialog; no button reports back, so it declares no methods.
     */
    public interface Callback {
    }
}
