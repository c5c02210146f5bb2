package ru.zenrenix.taxophone.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialog;
import ru.zenrenix.taxophone.view.activities.modes.OrderMode;

/**
 * Asks how to create the order when the crew screen was opened without a mode: by choosing a
 * crew from the list, or by letting the order search for a crew by itself.
 */
public class LaunchTypeDialog extends BaseDialog {

    /**
     * Told which launch mode the user chose.
     */
    public interface Listener {
        default void onLaunchTypeSelected(OrderMode mode) {
        }
    }

    private static final OrderMode[] MODES = {
            OrderMode.CREATING_NEW_ORDER,
            OrderMode.CREATING_AUTO_SEARCH_ORDER
    };

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CharSequence[] items = {
                getString(R.string.launch_type_dialog_choose_crew),
                getString(R.string.launch_type_dialog_auto_search)
        };
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.launch_type_dialog_title)
                .setItems(items, (dialog, which) -> {
                    // Dismissed first, so a screen recreated by the listener does not restore it.
                    dismiss();
                    if (listener != null) {
                        listener.onLaunchTypeSelected(MODES[which]);
                    }
                })
                .create();
    }
}
