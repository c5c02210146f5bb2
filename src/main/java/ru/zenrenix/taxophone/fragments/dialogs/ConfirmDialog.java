package ru.zenrenix.taxophone.fragments.dialogs;

import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialog;

/**
 * A confirmation, with the listener a screen implements to restart the app once confirmed.
 */
public class ConfirmDialog extends BaseDialog {

    /**
     * Restarts the app.
     */
    public interface Listener {
        void restartApp();
    }
}
