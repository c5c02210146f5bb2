/*
 * Shows a low-balance alert with two buttons, refill and close, and reports which one was pressed
 * to a listener set beforehand with setListener. Pressing either button closes the dialog and
 * calls the matching listener method. With no listener set, a button only closes the dialog.
 */
package ru.zenrenix.taxophone.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialog;

/**
 * Tells that the balance is too low for the order and offers to refill it or to close.
 */
public class InsufficientFundsRefillDialog extends BaseDialog {

    /**
     * Told which button the user pressed.
     */
    public interface Listener {
        void onRefillClick();

        void onCloseClick();
    }

    /**
     * Null until setListener is called, so both button handlers check it before calling.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title is the same one InsufficientFundsDialog uses; this dialog differs only in its
        // message and in the extra refill button.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.insufficient_funds_dialog_title)
                .setMessage(R.string.insufficient_funds_refill_dialog_message)
                .setPositiveButton(R.string.insufficient_funds_dialog_refill, (dialog, which) -> {
                    if (listener != null) {
                        listener.onRefillClick();
                    }
                })
                .setNegativeButton(R.string.insufficient_funds_dialog_close, (dialog, which) -> {
                    if (listener != null) {
                        listener.onCloseClick();
                    }
                })
                .create();
    }
}
