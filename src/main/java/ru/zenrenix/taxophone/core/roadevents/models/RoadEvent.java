package ru.zenrenix.taxophone.core.roadevents.models;

import org.json.JSONObject;

/**
 * An event on the road that users report: an accident, a jam or road works, at a place.
 */
public class RoadEvent {

    private final long id;
    private final String type;
    private final String comment;
    private final double latitude;
    private final double longitude;

    public RoadEvent(JSONObject json) {
        id = json.optLong("id");
        type = json.optString("type");
        comment = json.optString("comment");
        latitude = json.optDouble("lat");
        longitude = json.optDouble("lon");
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getComment() {
        return comment;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
