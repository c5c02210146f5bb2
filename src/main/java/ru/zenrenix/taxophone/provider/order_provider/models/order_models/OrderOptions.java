package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the client asks of the car besides the route: extras such as a child seat, and the help a
 * special transport passenger needs, if any.
 */
public class OrderOptions {

    private final List<String> extras;
    private final String specialTransport;

    public OrderOptions(List<String> extras, String specialTransport) {
        this.extras = Collections.unmodifiableList(new ArrayList<>(extras));
        this.specialTransport = specialTransport;
    }

    /**
     * The special transport service asked for, or null.
     */
    public String getSpecialTransport() {
        return specialTransport;
    }

    public void writeTo(JSONObject json) throws JSONException {
        json.put("options", new JSONArray(extras));
        json.put("special_transport", specialTransport != null ? specialTransport : JSONObject.NULL);
    }
}
