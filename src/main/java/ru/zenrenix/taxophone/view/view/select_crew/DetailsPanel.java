/*
 * Keeps the panel's mode, display state, last place and driver-tracking flag, and draws the place
 * line, the tracking line and the mode button's label from them in refresh. setLocation and
 * setDriverTracking redraw at once; setWorkMode does not, so refresh must follow it for the mode
 * button's label to match. Taps are handed to the listener, and the finish button passes the
 * stored place on as a MapPoint.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.location.Location;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.AccelerateOrderView;
import ru.zenrenix.taxophone.view.view.model.MapPoint;
import ru.zenrenix.taxophone.view.view.states.MarkersDisplayingType;

/**
 * The panel under the map that the chat opens: in CHAT mode the client picks a place on the map
 * and chooses it with the finish button; in DRIVER_LOCATION mode the map follows the driver. It
 * shows its title, the place, whether the driver is followed, and switches between the modes.
 */
public class DetailsPanel extends LinearLayout {

    public enum WorkMode {
        CHAT,
        DRIVER_LOCATION
    }

    public interface Listener {

        /**
         * The client switches the map to the markers of another mode.
         */
        void onMapModeChanged(MarkersDisplayingType mode);

        /**
         * The client closes the panel's map.
         */
        void onMapCleared();

        /**
         * The client taps the current-location button; the panel shows a new place only when
         * setLocation is then called.
         */
        void onCurrentLocationNeeded();

        /**
         * The client chooses the place shown.
         */
        void onPlaceChosen(MapPoint point);
    }

    private final TextView titleView;
    private final TextView locationView;
    private final TextView trackingView;
    private final Button modeButton;
    private final Button finishButton;
    private Listener listener;
    private WorkMode workMode = WorkMode.CHAT;
    private AccelerateOrderView.DisplayState displayState = AccelerateOrderView.DisplayState.HIDDEN;
    /**
     * Null until set; while null the place line shows the no-location text and the finish button
     * sends nothing.
     */
    private Location location;
    private boolean driverTracking;

    public DetailsPanel(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundResource(R.color.panel_background);
        inflate(context, R.layout.view_details_panel, this);
        titleView = findViewById(R.id.details_panel_title);
        locationView = findViewById(R.id.details_panel_location);
        trackingView = findViewById(R.id.details_panel_tracking);
        modeButton = findViewById(R.id.details_panel_mode);
        finishButton = findViewById(R.id.details_panel_finish);
        findViewById(R.id.details_panel_close).setOnClickListener(v -> {
            if (listener != null) {
                listener.onMapCleared();
            }
        });
        findViewById(R.id.details_panel_current_location).setOnClickListener(v -> {
            if (listener != null) {
                listener.onCurrentLocationNeeded();
            }
        });
        // Asks for the other mode without changing workMode: in CHAT a tap asks for
        // DRIVER_LOCATION, and the label changes only after setWorkMode and refresh.
        modeButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onMapModeChanged(workMode == WorkMode.CHAT
                        ? MarkersDisplayingType.DRIVER_LOCATION : MarkersDisplayingType.CHAT);
            }
        });
        finishButton.setOnClickListener(v -> choose());
        // Draws the defaults: no place, tracking line hidden, and the mode button labelled to show
        // the driver.
        refresh();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public WorkMode getWorkMode() {
        return workMode;
    }

    /**
     * Only stores the mode; call refresh afterwards to relabel the mode button.
     */
    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    public AccelerateOrderView.DisplayState getDisplayState() {
        return displayState;
    }

    public void setDisplayState(AccelerateOrderView.DisplayState displayState) {
        this.displayState = displayState;
    }

    /**
     * refresh never touches the title, so the title set here stays through later refreshes.
     */
    public void setTopBarTitle(@StringRes int title) {
        titleView.setText(title);
    }

    public void setLocation(Location location) {
        this.location = location;
        refresh();
    }

    public void setDriverTracking(boolean driverTracking) {
        this.driverTracking = driverTracking;
        refresh();
    }

    /**
     * Only the button's enabled state; choose still sends nothing while no place is set.
     */
    public void setFinishButtonEnabled(boolean enabled) {
        finishButton.setEnabled(enabled);
    }

    public void refresh() {
        locationView.setText(location == null ? getContext().getString(R.string.details_panel_no_location)
                : getContext().getString(R.string.details_panel_location, location.getLatitude(), location.getLongitude()));
        trackingView.setVisibility(driverTracking ? VISIBLE : GONE);
        modeButton.setText(workMode == WorkMode.CHAT ? R.string.details_panel_show_driver
                : R.string.details_panel_pick_place);
    }

    /**
     * Copies the stored place into a new MapPoint, so the point passed on has both coordinates and
     * hasCoordinates returns true. Nothing is sent if there is no listener or no place.
     */
    private void choose() {
        if (listener != null && location != null) {
            MapPoint point = new MapPoint();
            point.setLatitude(location.getLatitude());
            point.setLongitude(location.getLongitude());
            listener.onPlaceChosen(point);
        }
    }
}
