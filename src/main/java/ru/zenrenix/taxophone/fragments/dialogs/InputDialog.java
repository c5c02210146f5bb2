package ru.zenrenix.taxophone.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialog;

/**
 * A text the user types in and confirms; an empty text is refused and the dialog stays open. Its
 * kinds (comment, promo code, tips) set the title, what may be typed and what is refused.
 */
public class InputDialog extends BaseDialog {

    /**
     * Told the text the user confirmed, and in which dialog.
     */
    public interface Listener {
        default void onInputEntered(InputDialog dialog, String text) {
        }
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @StringRes
    protected int getTitle() {
        return R.string.input_dialog_title;
    }

    protected int getInputType() {
        return InputType.TYPE_CLASS_TEXT;
    }

    protected void onEntered(String text) {
        if (listener != null) {
            listener.onInputEntered(this, text);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(requireContext(), R.layout.dialog_input, null);
        EditText input = view.findViewById(R.id.input_dialog_text);
        input.setInputType(getInputType());
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(getTitle())
                .setView(view)
                .setPositiveButton(R.string.app_ok, null)
                .setNegativeButton(R.string.card_auth_dialog_cancel, null)
                .create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            String text = input.getText().toString().trim();
            if (TextUtils.isEmpty(text)) {
                input.setError(getString(R.string.input_dialog_empty));
                return;
            }
            confirm(dialog, input, text);
        }));
        return dialog;
    }

    /**
     * Takes the text: the dialog closes and the listener is told. A kind that refuses some texts
     * sets the error on the input instead and stays open.
     */
    protected void confirm(Dialog dialog, EditText input, String text) {
        dialog.dismiss();
        onEntered(text);
    }
}
