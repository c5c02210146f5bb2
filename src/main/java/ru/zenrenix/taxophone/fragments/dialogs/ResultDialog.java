package ru.zenrenix.taxophone.fragments.dialogs;

import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialog;

/**
 * The result of an action, with the listener a screen implements to hear from it.
 */
public class ResultDialog extends BaseDialog {

    /**
     * Implemented by the screen that uses this dialog; no button reports back, so it declares no methods.
     */
    public interface Listener {
    }
}
