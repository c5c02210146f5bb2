package ru.zenrenix.taxophone.fragments.dialogs;

import android.app.Dialog;
import android.text.InputType;
import android.widget.EditText;

/**
 * The tips for the driver, a sum added to the order's cost. A text that is not a number is refused.
 */
public class TipsDialog extends InputDialog {

    @Override
    protected int getTitle() {
        return ru.zenrenix.taxophone.R.string.tips_dialog_title;
    }

    @Override
    protected int getInputType() {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }

    @Override
    protected void confirm(Dialog dialog, EditText input, String text) {
        try {
            Double.parseDouble(text);
        } catch (NumberFormatException e) {
            input.setError(getString(ru.zenrenix.taxophone.R.string.tips_dialog_not_number));
            return;
        }
        super.confirm(dialog, input, text);
    }
}
