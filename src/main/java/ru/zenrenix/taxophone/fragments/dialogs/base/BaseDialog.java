package ru.zenrenix.taxophone.fragments.dialogs.base;

import android.app.Dialog;
import android.content.Context;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A dialog of the app: shown under a tag, and able to tell whether it is on screen.
 */
public abstract class BaseDialog extends DialogFragment {

    public void showDialog(FragmentManager manager, String tag, Context context) {
        show(manager, tag);
    }

    public void show(FragmentManager manager, String tag, Context context) {
        show(manager, tag);
    }

    /**
     * Shows the dialog unless it is already added or the manager has saved its state, when the
     * transaction could no longer be committed.
     */
    public void showSafely(FragmentManager manager, String tag, Context context) {
        if (!isAdded() && !manager.isStateSaved()) {
            show(manager, tag);
        }
    }

    /**
     * True while the dialog window is showing.
     */
    public boolean isShown() {
        Dialog dialog = getDialog();
        return dialog != null && dialog.isShowing();
    }

    public boolean isShowing() {
        return isShown();
    }

    /**
     * Runs a button's action when one was set.
     */
    protected static void run(Runnable action) {
        if (action != null) {
            action.run();
        }
    }
}
