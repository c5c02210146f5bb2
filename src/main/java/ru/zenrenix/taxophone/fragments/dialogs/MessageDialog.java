package ru.zenrenix.taxophone.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialog;

/**
 * Shows a title and a message with a positive button, a neutral button, or both. Each button
 * closes the dialog and runs the action set for it. With no button text set, the dialog has one
 * positive OK button.
 */
public class MessageDialog extends BaseDialog {

    /**
     * Implemented by the screens that show this dialog. The buttons call back through the actions
     * set on the dialog, so the interface declares no methods.
     */
    public interface Listener {
    }

    private String title;
    private String message;
    private String positiveButtonText;
    private String neutralButtonText;
    private Runnable positiveButtonListener;
    private Runnable neutralButtonListener;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The text of the dialog's single button, which is its positive button.
     */
    public void setButtonText(String text) {
        setPositiveButtonText(text);
    }

    /**
     * The action of the dialog's single button, which is its positive button.
     */
    public void setOnButtonClickListener(Runnable listener) {
        setPositiveButtonListener(listener);
    }

    public void setPositiveButtonText(String text) {
        positiveButtonText = text;
    }

    public void setPositiveButtonListener(Runnable listener) {
        positiveButtonListener = listener;
    }

    public void setNeutralButtonText(String text) {
        neutralButtonText = text;
    }

    public void setNeutralButtonListener(Runnable listener) {
        neutralButtonListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(message);
        if (positiveButtonText != null || neutralButtonText == null) {
            String text = positiveButtonText != null ? positiveButtonText : getString(android.R.string.ok);
            builder.setPositiveButton(text, (dialog, which) -> run(positiveButtonListener));
        }
        if (neutralButtonText != null) {
            builder.setNeutralButton(neutralButtonText, (dialog, which) -> run(neutralButtonListener));
        }
        return builder.create();
    }
}
