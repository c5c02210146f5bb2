package ru.zenrenix.taxophone.fragments.dialogs;

import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialog;

/**
 * Contacting the driver, with the listener a screen implements to place the call.
 */
public class ContactDriverDialog extends BaseDialog {

    /**
     * Calls the driver.
     */
    public interface Listener {
        void callDriver();
    }
}
