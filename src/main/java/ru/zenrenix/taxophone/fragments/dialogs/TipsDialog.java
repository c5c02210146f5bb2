package ru.zenrenix.taxophone.fragments.dialogs;

import android.text.InputType;

/**
 * The tips for the driver, a sum added to the order's cost.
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
}
