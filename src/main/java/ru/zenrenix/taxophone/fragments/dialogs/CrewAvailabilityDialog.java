package ru.zenrenix.taxophone.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialog;

/**
 * Tells how many crews are available for the order and asks whether to go on with it. The
 * message is set before each show, so one dialog can be shown again with a new message.
 */
public class CrewAvailabilityDialog extends BaseDialog {

    /**
     * Told whether the user goes on with the order or cancels; closing the dialog without a
     * button counts as cancelling.
     */
    public interface Listener {
        void onConfirm();

        void onCancel();
    }

    private Listener listener;
    private String message;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String text = TextUtils.isEmpty(message) ? getString(R.string.crew_availability_dialog_message) : message;
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.crew_availability_dialog_title)
                .setMessage(text)
                .setPositiveButton(R.string.crew_availability_dialog_continue, (dialog, which) -> {
                    if (listener != null) {
                        listener.onConfirm();
                    }
                })
                .setNegativeButton(R.string.crew_availability_dialog_cancel, (dialog, which) -> notifyCancel())
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        notifyCancel();
    }

    private void notifyCancel() {
        if (listener != null) {
            listener.onCancel();
        }
    }
}
