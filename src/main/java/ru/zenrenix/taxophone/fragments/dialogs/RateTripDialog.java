/*
 * Builds a rating dialog from the dialog_rate_trip layout and reports the stars and a trimmed
 * comment to the listener. The send button's click handler is replaced once the dialog is shown,
 * so that a tap with no stars leaves it open. A valid tap dismisses the dialog first, then calls
 * the listener.
 */
package ru.zenrenix.taxophone.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialog;

/**
 * Asks the client to rate the finished trip from 1 to 5 stars, with a comment. A trip without
 * stars is not rated and the dialog stays open.
 */
public class RateTripDialog extends BaseDialog {

    /**
     * Told the rating the client gave.
     */
    public interface Listener {
        default void onTripRated(int rating, String comment) {
        }
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(requireContext(), R.layout.dialog_rate_trip, null);
        RatingBar ratingBar = view.findViewById(R.id.rate_trip_stars);
        EditText commentInput = view.findViewById(R.id.rate_trip_comment);
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.rate_trip_dialog_title)
                .setView(view)
                .setPositiveButton(R.string.rate_trip_dialog_send, null)
                .create();
        // The button exists only after the dialog is shown, which is why it is fetched here.
        // Passing null to setPositiveButton alone would still close the dialog on every tap.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            // Rounded to whole stars: 0.4 gives 0 and is ignored, while 4.5 gives 5 because
            // Math.round rounds halves up.
            int rating = Math.round(ratingBar.getRating());
            if (rating < 1) {
                return;
            }
            dialog.dismiss();
            if (listener != null) {
                // The comment is trimmed, so a comment of spaces alone is sent as an empty string.
                listener.onTripRated(rating, commentInput.getText().toString().trim());
            }
        }));
        return dialog;
    }
}
