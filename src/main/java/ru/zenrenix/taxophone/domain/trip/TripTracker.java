package ru.zenrenix.taxophone.domain.trip;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;

/**
 * Records the trip of the followed order: the car's positions while the client is inside, as the
 * order's updates bring them.
 */
public class TripTracker {

    private static final String IN_PROGRESS = "client_inside";

    private static TripTracker instance;

    private final List<Location> track = new ArrayList<>();

    public static synchronized TripTracker getInstance() {
        if (instance == null) {
            instance = new TripTracker();
        }
        return instance;
    }

    /**
     * Adds the car's position while the client is inside.
     */
    public synchronized void onOrderUpdated(Order order) {
        if (!IN_PROGRESS.equals(order.getState()) || order.getCrew() == null) {
            return;
        }
        track.add(order.getCrew().getLocation());
    }

    public synchronized List<Location> getTrack() {
        return new ArrayList<>(track);
    }

    public synchronized void reset() {
        track.clear();
    }
}
