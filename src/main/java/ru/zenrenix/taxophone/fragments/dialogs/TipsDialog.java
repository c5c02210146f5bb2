package ru.zenrenix.taxophone.fragments.dialogs;

import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialog;

/**
 * The tips for the driver.
 */
public class TipsDialog extends BaseDialog {
}
