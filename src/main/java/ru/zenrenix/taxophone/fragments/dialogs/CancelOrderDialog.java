package ru.zenrenix.taxophone.fragments.dialogs;

import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialog;

/**
 * The order's cancellation, with the listener a screen implements to send the cancel request.
 */
public class CancelOrderDialog extends BaseDialog {

    /**
     * Sends the request that cancels the order.
     */
    public interface Listener {
        void startOrderRequest();
    }
}
