package ru.zenrenix.taxophone.provider.payment_provider.models;

import org.json.JSONObject;

/**
 * How the client's card has to be confirmed before it pays for the order: by the small amount
 * held on it ("amount") or on the bank's web form ("web_form"), at its URL.
 */
public class CardAuthInfo {

    private final String authType;
    private final String authUrl;
    private final boolean authRequired;

    public CardAuthInfo(JSONObject json) {
        authType = json.optString("type", null);
        authUrl = json.optString("url", null);
        authRequired = json.optBoolean("required");
    }

    public String getAuthType() {
        return authType;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public boolean isAuthRequired() {
        return authRequired;
    }
}
