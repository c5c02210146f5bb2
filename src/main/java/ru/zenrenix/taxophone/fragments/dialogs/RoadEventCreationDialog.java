package ru.zenrenix.taxophone.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.roadevents.RoadEventsManager;
import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialog;
import ru.zenrenix.taxophone.view.view.model.MapPoint;

/**
 * Offers to report a road event at the point the user long-pressed on the map, of the types the
 * server takes: picking a type reports it, and cancelling or closing the dialog leaves it without
 * a report.
 */
public class RoadEventCreationDialog extends BaseDialog {

    /**
     * Told the event the user reported, or that the dialog closed without a report.
     */
    public interface Listener {
        void onEventIgnored();

        default void onEventReported(MapPoint point, String type) {
        }
    }

    private Listener listener;
    private MapPoint roadEvent;
    private List<String> types;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The point the event is reported at.
     */
    public void setRoadEvent(MapPoint roadEvent) {
        this.roadEvent = roadEvent;
    }

    /**
     * The codes of the types offered, as the server gives them.
     */
    public void setTypes(List<String> types) {
        this.types = types;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] names = new String[types.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = RoadEventsManager.getInstance().getTypeName(types.get(i));
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.road_event_creation_dialog_title)
                .setItems(names, (dialog, which) -> {
                    if (listener != null) {
                        listener.onEventReported(roadEvent, types.get(which));
                    }
                })
                .setNegativeButton(R.string.road_event_creation_dialog_cancel, (dialog, which) -> notifyIgnored())
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        notifyIgnored();
    }

    private void notifyIgnored() {
        if (listener != null) {
            listener.onEventIgnored();
        }
    }
}
