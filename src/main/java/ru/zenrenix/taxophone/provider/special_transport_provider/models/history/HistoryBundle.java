package ru.zenrenix.taxophone.provider.special_transport_provider.models.history;

import org.json.JSONObject;

/**
 * A bundle of special transport orders from the client's history.
 */
public class HistoryBundle {

    private final long id;
    private final String date;

    public HistoryBundle(JSONObject json) {
        id = json.optLong("id");
        date = json.optString("date");
    }

    public long getId() {
        return id;
    }

    public String getDate() {
        return date;
    }
}
