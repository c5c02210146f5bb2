package ru.zenrenix.taxophone.core.billing.models;

import org.json.JSONObject;

/**
 * The client's balance, and whether they can refill it from the app.
 */
public class BalanceInfo {

    private final double balance;
    private final boolean refillAvailable;

    public BalanceInfo(JSONObject json) {
        balance = json.optDouble("balance", 0);
        refillAvailable = json.optBoolean("refill_available");
    }

    public double getBalance() {
        return balance;
    }

    public boolean isRefillAvailable() {
        return refillAvailable;
    }
}
