/*
 * Parses one special transport order from JSON and maps status strings to display text. The
 * constructor fills the id, status and attributes once. The track stays null until setTrack is
 * called, so readers of getTrack must handle null.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import android.location.Location;

import androidx.annotation.StringRes;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;

/**
 * An order of a special transport bundle, with its attributes and, once loaded, its track.
 */
public class SpecialTransportOrder {

    private final long id;
    private final String status;
    private final List<String> attributes = new ArrayList<>();
    private List<Location> track;

    public SpecialTransportOrder(JSONObject json) {
        id = json.optLong("id");
        // A missing status becomes an empty string, not null, so getStatusText gives it the
        // unknown text through the default branch.
        status = json.optString("status");
        // A missing or non-array "attributes" leaves the list empty; the loop's null check covers
        // that case.
        JSONArray array = json.optJSONArray("attributes");
        for (int i = 0; array != null && i < array.length(); i++) {
            attributes.add(array.optString(i));
        }
    }

    /**
     * Static, so any status string can be mapped without an order. Null and unrecognised values
     * both give the unknown text; for example, "closed" gives unknown.
     */
    @StringRes
    public static int getStatusText(String status) {
        if (status == null) {
            return R.string.special_transport_status_unknown;
        }
        switch (status) {
            case "new":
                return R.string.special_transport_status_new;
            case "assigned":
                return R.string.special_transport_status_assigned;
            case "in_progress":
                return R.string.special_transport_status_in_progress;
            case "completed":
                return R.string.special_transport_status_completed;
            case "canceled":
                return R.string.special_transport_status_canceled;
            default:
                return R.string.special_transport_status_unknown;
        }
    }

    public long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Returns the live list, not a copy, so a caller's changes show in this order.
     */
    public List<String> getAttributes() {
        return attributes;
    }

    public List<Location> getTrack() {
        return track;
    }

    /**
     * Stores the given list as is; null clears the track.
     */
    public void setTrack(List<Location> track) {
        this.track = track;
    }
}
