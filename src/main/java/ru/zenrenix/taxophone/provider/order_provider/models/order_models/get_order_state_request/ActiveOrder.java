package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import org.json.JSONObject;

/**
 * One of the client's orders that is not over yet, with its state.
 */
public class ActiveOrder {

    private final long id;
    private final String state;

    public ActiveOrder(JSONObject json) {
        id = json.optLong("id");
        state = json.optString("state", null);
    }

    public long getId() {
        return id;
    }

    public String getState() {
        return state;
    }
}
