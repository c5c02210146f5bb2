package ru.zenrenix.taxophone.fragments.dialogs;

import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialog;

/**
 * The user's location.
 */
public class LocationDialog extends BaseDialog {
}
