package ru.zenrenix.taxophone.fragments.dialogs;

import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialog;

/**
 * The state of the order.
 */
public class OrderStateDialog extends BaseDialog {
}
