package ru.zenrenix.taxophone.core.orders;

import android.location.Location;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

import io.reactivex.Single;
import ru.zenrenix.taxophone.core.server.ServerApi;

/**
 * Loads the track an order's car drove, as a list of points.
 */
public class OrderTrackManager {

    private static OrderTrackManager instance;

    public static synchronized OrderTrackManager getInstance() {
        if (instance == null) {
            instance = new OrderTrackManager();
        }
        return instance;
    }

    public Single<ArrayList<Location>> loadTrack(long orderId) {
        return Single.fromCallable(() -> getTrack(orderId));
    }

    /**
     * Blocks while the track is fetched.
     */
    public ArrayList<Location> getTrack(long orderId) throws IOException {
        JSONArray array = ServerApi.getInstance().getArray("orders/" + orderId + "/track");
        ArrayList<Location> track = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject point = array.optJSONObject(i);
            Location location = new Location("track");
            location.setLatitude(point.optDouble("lat"));
            location.setLongitude(point.optDouble("lon"));
            track.add(location);
        }
        return track;
    }
}
