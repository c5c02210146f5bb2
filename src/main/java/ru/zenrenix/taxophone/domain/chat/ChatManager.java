package ru.zenrenix.taxophone.domain.chat;

import org.json.JSONArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.core.server.ServerApi;
import ru.zenrenix.taxophone.provider.chat_provider.models.ChatMessage;

/**
 * The chat between the client and the driver of the current order: its messages, those the
 * client has not seen, the chat that is open, and the text the client has typed and not sent.
 * Messages that arrive while the chat is open count as seen.
 */
public class ChatManager {

    private static ChatManager instance;

    private List<ChatMessage> messages = new ArrayList<>();
    private long lastSeenId;
    private String activeChat;
    private String pendingMessage;

    public static synchronized ChatManager getInstance() {
        if (instance == null) {
            instance = new ChatManager();
        }
        return instance;
    }

    /**
     * Fetches the order's messages from the server and keeps them. Blocks while it runs.
     */
    public void loadMessages(long orderId) throws IOException {
        JSONArray array = ServerApi.getInstance().getChatMessages(orderId);
        List<ChatMessage> loaded = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            loaded.add(new ChatMessage(array.optJSONObject(i)));
        }
        setMessages(loaded);
    }

    /**
     * Takes the messages loaded; a message the client sent after the load was asked for stays
     * until a load brings it.
     */
    public synchronized void setMessages(List<ChatMessage> loaded) {
        long newest = 0;
        for (ChatMessage message : loaded) {
            newest = Math.max(newest, message.getId());
        }
        List<ChatMessage> kept = new ArrayList<>(loaded);
        for (ChatMessage message : messages) {
            if (!message.isFromDriver() && message.getId() > newest) {
                kept.add(message);
            }
        }
        messages = kept;
        if (activeChat != null) {
            markSeen();
        }
    }

    public synchronized void addMessage(ChatMessage message) {
        messages.add(message);
        if (activeChat != null) {
            markSeen();
        }
    }

    public synchronized List<ChatMessage> getMessages() {
        return new ArrayList<>(messages);
    }

    /**
     * The driver's messages the client has not seen.
     */
    public synchronized int getUnreadCount() {
        int count = 0;
        for (ChatMessage message : messages) {
            if (message.isFromDriver() && !message.isRead() && message.getId() > lastSeenId) {
                count++;
            }
        }
        return count;
    }

    public boolean hasUnreadMessages() {
        return getUnreadCount() > 0;
    }

    /**
     * The id of the chat on the screen, or null when it is closed.
     */
    public synchronized void setActiveChat(String chatId) {
        activeChat = chatId;
        if (chatId != null) {
            markSeen();
        }
    }

    private void markSeen() {
        for (ChatMessage message : messages) {
            lastSeenId = Math.max(lastSeenId, message.getId());
        }
    }

    public synchronized String getPendingMessage() {
        return pendingMessage;
    }

    public synchronized void setPendingMessage(String pendingMessage) {
        this.pendingMessage = pendingMessage;
    }

    public synchronized void clear() {
        messages = new ArrayList<>();
        lastSeenId = 0;
        activeChat = null;
        pendingMessage = null;
    }
}
