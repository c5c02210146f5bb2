package ru.zenrenix.taxophone.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialog;

/**
 * Checks the user's card by the amount held on it: the user enters that amount and confirms, or
 * cancels the check. An empty amount is refused and the dialog stays open.
 */
public class CardAuthDialog extends BaseDialog {

    /**
     * Told the amount the user entered, or that the check was cancelled.
     */
    public interface Listener {
        void onCardAuthAmountEntered(String amount);

        default void onCardAuthCanceled() {
        }
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(requireContext(), R.layout.dialog_card_auth, null);
        EditText amountInput = view.findViewById(R.id.card_auth_amount);
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.card_auth_dialog_title)
                .setMessage(R.string.card_auth_dialog_message)
                .setView(view)
                .setPositiveButton(R.string.card_auth_dialog_confirm, null)
                .setNegativeButton(R.string.card_auth_dialog_cancel, (d, which) -> {
                    if (listener != null) {
                        listener.onCardAuthCanceled();
                    }
                })
                .create();
        // The positive button is wired after showing, so that an empty amount keeps the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            String amount = amountInput.getText().toString().trim();
            if (TextUtils.isEmpty(amount)) {
                amountInput.setError(getString(R.string.card_auth_dialog_empty_amount));
                return;
            }
            dialog.dismiss();
            if (listener != null) {
                listener.onCardAuthAmountEntered(amount);
            }
        }));
        return dialog;
    }
}
