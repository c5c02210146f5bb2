package ru.zenrenix.taxophone.core.settings;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.taxophone.core.settings.models.ClientSettings;

/**
 * The app's settings, kept in SharedPreferences: the user's own choices and the copy of the
 * client settings the server gave last. {@link #init(Context)} binds it to the application
 * context once, before any setting is read; the managers that need the platform take that context
 * from here.
 */
public class SettingsManager {

    private static final String PREFERENCES = "taxophone_settings";
    private static final String CLIENT_SETTINGS = "client_settings";

    private static SettingsManager instance;
    private static Context context;

    public static synchronized SettingsManager getInstance() {
        if (instance == null) {
            instance = new SettingsManager();
        }
        return instance;
    }

    /**
     * Keeps the application context of the given one. The app's base activity calls it on create.
     */
    public static synchronized void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public Context getContext() {
        if (context == null) {
            throw new IllegalStateException("SettingsManager.init(Context) has not been called");
        }
        return context;
    }

    public SharedPreferences getPreferences() {
        return getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Stores the client settings, so the next update cycle and the next start use them.
     */
    public void setOrderSettings(ClientSettings settings) {
        getPreferences().edit().putString(CLIENT_SETTINGS, settings.toJson().toString()).apply();
    }

    /**
     * The client settings stored last; the defaults before the server gave any.
     */
    public ClientSettings getOrderSettings() {
        String stored = getPreferences().getString(CLIENT_SETTINGS, null);
        try {
            return new ClientSettings(stored != null ? new JSONObject(stored) : new JSONObject());
        } catch (JSONException e) {
            return new ClientSettings(new JSONObject());
        }
    }

    public boolean isCrewChoiceEnabled() {
        return getOrderSettings().isCrewChoiceEnabled();
    }

    public boolean hasAvailableCrews() {
        return getOrderSettings().hasAvailableCrews();
    }

    public boolean isHintsEnabled() {
        return getPreferences().getBoolean("hints_enabled", true);
    }

    /**
     * Whether a long press on the map works while an order is followed.
     */
    public boolean isLongPressEnabled() {
        return getPreferences().getBoolean("long_press_enabled", true);
    }

    /**
     * Whether a long press on the map works when the screen opens.
     */
    public boolean isMapLongPressEnabled() {
        return getPreferences().getBoolean("map_long_press_enabled", true);
    }

    /**
     * Whether the panels stay as the user left them when the order changes.
     */
    public boolean isPanelLocked() {
        return getPreferences().getBoolean("panel_locked", false);
    }

    /**
     * Whether the user wants live crew positions where the server offers them.
     */
    public boolean isRealtimeEnabled() {
        return getPreferences().getBoolean("realtime_enabled", true);
    }

    public boolean isSimplifiedInterface() {
        return getPreferences().getBoolean("simplified_interface", false);
    }
}
