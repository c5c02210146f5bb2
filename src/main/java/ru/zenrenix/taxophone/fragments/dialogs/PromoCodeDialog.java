package ru.zenrenix.taxophone.fragments.dialogs;

import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialog;

/**
 * The promo code for the order.
 */
public class PromoCodeDialog extends BaseDialog {
}
