/*
 * Reads one chat message from the server's JSON. Missing fields fall back to 0, an empty string or
 * false, as optLong, optString and optBoolean give them.
 */
package ru.zenrenix.taxophone.provider.chat_provider.models;

import org.json.JSONObject;

/**
 * A message of the chat between the client and the driver.
 */
public class ChatMessage {

    private final long id;
    private final String text;
    private final boolean fromDriver;
    private final boolean read;

    public ChatMessage(JSONObject json) {
        id = json.optLong("id");
        text = json.optString("text");
        // Any author other than the exact string driver, including a missing one, counts as the
        // client's.
        fromDriver = "driver".equals(json.optString("author"));
        read = json.optBoolean("read");
    }

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public boolean isFromDriver() {
        return fromDriver;
    }

    public boolean isRead() {
        return read;
    }
}
