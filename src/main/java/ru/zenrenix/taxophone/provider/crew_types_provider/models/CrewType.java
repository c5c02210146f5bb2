package ru.zenrenix.taxophone.provider.crew_types_provider.models;

import org.json.JSONObject;

/**
 * A kind of car the client can order; special transport carries people who need help to travel.
 */
public class CrewType {

    private final String id;
    private final String name;
    private final boolean specialTransport;

    public CrewType(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name");
        specialTransport = json.optBoolean("special_transport");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSpecialTransport() {
        return specialTransport;
    }
}
