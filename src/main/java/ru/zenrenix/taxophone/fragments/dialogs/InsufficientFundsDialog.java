package ru.zenrenix.taxophone.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialog;

/**
 * Tells that the balance is too low for the order when it cannot be refilled; its one button
 * closes the dialog and runs the close action.
 */
public class InsufficientFundsDialog extends BaseDialog {

    private Runnable onCloseListener;

    public void setOnCloseListener(Runnable listener) {
        onCloseListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.insufficient_funds_dialog_title)
                .setMessage(R.string.insufficient_funds_dialog_message)
                .setPositiveButton(R.string.insufficient_funds_dialog_close, (dialog, which) -> run(onCloseListener))
                .create();
    }
}
