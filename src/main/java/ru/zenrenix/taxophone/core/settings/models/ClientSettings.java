package ru.zenrenix.taxophone.core.settings.models;

import org.json.JSONObject;

/**
 * The features the server offers the client: crew choice, auto search, live crew positions, cost
 * recalculation, online payment, chat with the driver, road events and special transport.
 */
public class ClientSettings {

    private final JSONObject json;

    public ClientSettings(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJson() {
        return json;
    }

    public boolean isCrewChoiceEnabled() {
        return json.optBoolean("crew_choice_enabled", true);
    }

    /**
     * Whether the client is shown the crews available near the pickup point.
     */
    public boolean hasAvailableCrews() {
        return json.optBoolean("available_crews", true);
    }

    public boolean isAutoSearchEnabled() {
        return json.optBoolean("auto_search_enabled", true);
    }

    /**
     * Whether the crews that can take an existing order are listed apart from all crews.
     */
    public boolean isOrdersListEnabled() {
        return json.optBoolean("orders_list_enabled", true);
    }

    public boolean isRealtimeEnabled() {
        return json.optBoolean("realtime_enabled", false);
    }

    public boolean isCostRecalculationEnabled() {
        return json.optBoolean("cost_recalculation_enabled", true);
    }

    public boolean isOnlinePaymentEnabled() {
        return json.optBoolean("online_payment_enabled", true);
    }

    public boolean isChatEnabled() {
        return json.optBoolean("chat_enabled", true);
    }

    public boolean isRoadEventsEnabled() {
        return json.optBoolean("road_events_enabled", true);
    }

    public boolean isSpecialTransportEnabled() {
        return json.optBoolean("special_transport_enabled", false);
    }
}
