package ru.zenrenix.taxophone.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialog;

/**
 * Asks the user to confirm a payment hold, with the title, message and button text given as
 * string resources. The button closes the dialog and runs the confirm action.
 */
public class HoldConfirmDialog extends BaseDialog {

    @StringRes
    private int title;
    @StringRes
    private int message;
    @StringRes
    private int buttonText = android.R.string.ok;
    private Runnable onConfirmListener;

    public void setTitle(@StringRes int title) {
        this.title = title;
    }

    public void setMessage(@StringRes int message) {
        this.message = message;
    }

    public void setButtonText(@StringRes int buttonText) {
        this.buttonText = buttonText;
    }

    public void setOnConfirmListener(Runnable listener) {
        onConfirmListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setPositiveButton(buttonText, (dialog, which) -> run(onConfirmListener));
        if (title != 0) {
            builder.setTitle(title);
        }
        if (message != 0) {
            builder.setMessage(message);
        }
        return builder.create();
    }
}
