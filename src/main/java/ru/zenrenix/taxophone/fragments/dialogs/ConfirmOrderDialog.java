package ru.zenrenix.taxophone.fragments.dialogs;

import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialog;

/**
 * The confirmation of the order before it is placed.
 */
public class ConfirmOrderDialog extends BaseDialog {
}
