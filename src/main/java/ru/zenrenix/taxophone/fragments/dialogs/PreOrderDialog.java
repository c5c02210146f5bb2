package ru.zenrenix.taxophone.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialog;

/**
 * Offers to place the order as a pre-order. Confirming closes the dialog and runs the confirm
 * action; cancelling only closes it.
 */
public class PreOrderDialog extends BaseDialog {

    private Runnable onConfirmListener;

    public void setOnConfirmListener(Runnable listener) {
        onConfirmListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.pre_order_dialog_title)
                .setMessage(R.string.pre_order_dialog_message)
                .setPositiveButton(R.string.pre_order_dialog_confirm, (dialog, which) -> run(onConfirmListener))
                .setNegativeButton(R.string.pre_order_dialog_cancel, null)
                .create();
    }
}
