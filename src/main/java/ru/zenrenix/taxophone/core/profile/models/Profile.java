package ru.zenrenix.taxophone.core.profile.models;

import org.json.JSONObject;

/**
 * The client's profile: the phone they signed in with, and whether their registration is done.
 */
public class Profile {

    private final String phone;
    private final boolean registered;

    public Profile(JSONObject json) {
        phone = json.optString("phone", null);
        registered = json.optBoolean("registered");
    }

    public String getPhone() {
        return phone;
    }

    public boolean isRegistered() {
        return registered;
    }
}
