package ru.zenrenix.taxophone.core.billing.models;

import org.json.JSONObject;

/**
 * Whether the client can refill their balance from the app.
 */
public class BalanceInfo {

    private final boolean refillAvailable;

    public BalanceInfo(JSONObject json) {
        refillAvailable = json.optBoolean("refill_available");
    }

    public boolean isRefillAvailable() {
        return refillAvailable;
    }
}
