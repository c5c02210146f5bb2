package ru.zenrenix.taxophone.core.profile;

import org.json.JSONObject;

import ru.zenrenix.taxophone.core.profile.models.Profile;

/**
 * Holds the client's profile as the last sync brought it; an unregistered one before.
 */
public class ProfileManager {

    private static ProfileManager instance;

    private volatile Profile profile = new Profile(new JSONObject());

    public static synchronized ProfileManager getInstance() {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }
}
