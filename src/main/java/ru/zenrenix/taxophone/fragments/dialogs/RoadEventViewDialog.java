/*
 * Shows one road event, set before the dialog is created, as a title with a message and an OK
 * button that only closes it. RoadEventsManager turns the event's type code into a readable name.
 */
package ru.zenrenix.taxophone.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.roadevents.RoadEventsManager;
import ru.zenrenix.taxophone.core.roadevents.models.RoadEvent;
import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialog;

/**
 * Shows a road event the user tapped on the map: its type's name and, when it has one, its
 * comment.
 */
public class RoadEventViewDialog extends BaseDialog {

    private RoadEvent roadEvent;

    public void setRoadEvent(RoadEvent roadEvent) {
        this.roadEvent = roadEvent;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.road_event_view_dialog_title)
                .setPositiveButton(android.R.string.ok, null);
        // With no event set, the dialog still opens, showing the title alone.
        if (roadEvent != null) {
            String type = RoadEventsManager.getInstance().getTypeName(roadEvent.getType());
            // A null or empty comment shows just the type name. Otherwise the name and the comment
            // go into the formatted message resource as its two arguments.
            String message = TextUtils.isEmpty(roadEvent.getComment())
                    ? type
                    : getString(R.string.road_event_view_dialog_message, type, roadEvent.getComment());
            builder.setMessage(message);
        }
        return builder.create();
    }
}
