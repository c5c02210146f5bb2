package ru.zenrenix.taxophone.core.tracking;

import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;

/**
 * Follows the position of the crew assigned to the order, as the order's updates bring it, from
 * start until stop.
 */
public class TrackingManager {

    private static TrackingManager instance;

    private volatile boolean tracking;
    private volatile Crew trackedCrew;

    public static synchronized TrackingManager getInstance() {
        if (instance == null) {
            instance = new TrackingManager();
        }
        return instance;
    }

    public void start() {
        tracking = true;
    }

    public void stop() {
        tracking = false;
        trackedCrew = null;
    }

    public boolean isTracking() {
        return tracking;
    }

    /**
     * Takes the order's crew as it is now, while tracking.
     */
    public void onCrewUpdated(Crew crew) {
        if (tracking) {
            trackedCrew = crew;
        }
    }

    /**
     * The tracked crew where it was last seen, or null.
     */
    public Crew getTrackedCrew() {
        return trackedCrew;
    }
}
