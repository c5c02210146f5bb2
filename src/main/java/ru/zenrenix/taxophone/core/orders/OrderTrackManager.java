/*
 * Fetches an order's track from the server and parses it into Location points; loadTrack defers
 * the blocking getTrack into a Single.
 */
package ru.zenrenix.taxophone.core.orders;

import android.location.Location;

import java.io.IOException;
import java.util.ArrayList;

import io.reactivex.Single;
import ru.zenrenix.taxophone.core.server.ServerApi;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;

/**
 * Loads the track an order's car drove, as a list of points.
 */
public class OrderTrackManager {

    private static OrderTrackManager instance;

    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized OrderTrackManager getInstance() {
        if (instance == null) {
            instance = new OrderTrackManager();
        }
        return instance;
    }

    public Single<ArrayList<Location>> loadTrack(long orderId) {
        // Nothing is fetched until the Single is subscribed; an IOException from getTrack becomes
        // the Single's error.
        return Single.fromCallable(() -> getTrack(orderId));
    }

    /**
     * Blocks while the track is fetched.
     */
    public ArrayList<Location> getTrack(long orderId) throws IOException {
        // Order 42 requests orders/42/track; the parsed route is copied into a new ArrayList.
        return new ArrayList<>(Order.routeFromJson(ServerApi.getInstance().getArray("orders/" + orderId + "/track")));
    }
}
