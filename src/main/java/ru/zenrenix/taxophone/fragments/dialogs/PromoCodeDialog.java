package ru.zenrenix.taxophone.fragments.dialogs;

/**
 * The promo code for the order.
 */
public class PromoCodeDialog extends InputDialog {

    @Override
    protected int getTitle() {
        return ru.zenrenix.taxophone.R.string.promo_code_dialog_title;
    }
}
