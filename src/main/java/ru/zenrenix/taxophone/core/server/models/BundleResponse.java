package ru.zenrenix.taxophone.core.server.models;

import org.json.JSONObject;

/**
 * The server's answer to a bundle request.
 */
public class BundleResponse {

    private final long id;

    public BundleResponse(JSONObject json) {
        id = json.optLong("id");
    }
}
