package ru.zenrenix.taxophone.fragments.dialogs;

import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialog;

/**
 * The order's preliminary cost, with the listener a screen implements to hear from it.
 */
public class PreliminaryCostDialog extends BaseDialog {

    /**
     * Implemented by the screen that uses this dialog; no button reports back, so it declares no methods.
     */
    public interface Listener {
    }
}
