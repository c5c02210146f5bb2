package ru.zenrenix.taxophone.fragments.dialogs;

import android.app.Dialog;
import android.widget.EditText;

/**
 * The promo code for the order. The dialog stays open while the code is looked up: the listener
 * closes it once the code is taken, or refuses it with a message.
 */
public class PromoCodeDialog extends InputDialog {

    private EditText input;

    @Override
    protected int getTitle() {
        return ru.zenrenix.taxophone.R.string.promo_code_dialog_title;
    }

    @Override
    protected void confirm(Dialog dialog, EditText input, String text) {
        this.input = input;
        onEntered(text);
    }

    public void refuse(String message) {
        input.setError(message);
    }
}
