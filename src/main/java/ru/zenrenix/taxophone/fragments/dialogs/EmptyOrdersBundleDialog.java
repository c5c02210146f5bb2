/*
 * Tells the user that the bundle they opened holds no orders, in an alert with a single OK button.
 * A caller shows it through showDialog, which hands it to the fragment manager under the given
 * tag.
 */
package ru.zenrenix.taxophone.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ru.zenrenix.taxophone.R;

/**
 * Tells that the bundle the user opened holds no orders.
 */
public class EmptyOrdersBundleDialog extends DialogFragment {

    public void showDialog(FragmentManager manager, String tag, Context context) {
        show(manager, tag);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has no listener, so pressing it only closes the dialog and reports nothing
        // back.
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.empty_orders_bundle_dialog_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
