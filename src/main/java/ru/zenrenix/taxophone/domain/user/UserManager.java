package ru.zenrenix.taxophone.domain.user;

import org.json.JSONObject;

import io.reactivex.Single;
import ru.zenrenix.taxophone.core.orders.OrderManager;
import ru.zenrenix.taxophone.core.server.ServerApi;
import ru.zenrenix.taxophone.core.settings.SettingsManager;
import ru.zenrenix.taxophone.core.settings.models.ClientSettings;
import ru.zenrenix.taxophone.domain.chat.ChatManager;
import ru.zenrenix.taxophone.provider.chat_provider.models.ChatMessage;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;

/**
 * What the client may do: their settings, whether the app reopens an order left open, and the
 * messages they send the driver.
 */
public class UserManager {

    private static final String RESTORE_ENABLED = "restore_enabled";

    private static UserManager instance;

    public static synchronized UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    public ClientSettings getSettings() {
        return OrderManager.getInstance().getOrderSettings();
    }

    /**
     * The id of the chat with the driver of the current order, if the order has this id and a
     * chat; null otherwise.
     */
    public String getChatId(long orderId) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null && order.getId() == orderId ? order.getChatId() : null;
    }

    /**
     * Sends the message to the chat; the message the server keeps is added to the chat.
     */
    public Single<ChatMessage> sendChatMessage(String chatId, String text) {
        return Single.fromCallable(() -> {
            ChatMessage message = new ChatMessage(ServerApi.getInstance()
                    .sendChatMessage(chatId, new JSONObject().put("text", text)));
            ChatManager.getInstance().addMessage(message);
            return message;
        });
    }

    /**
     * Whether the app reopens the order the client left open when it starts again.
     */
    public boolean isRestoreEnabled() {
        return SettingsManager.getInstance().getPreferences().getBoolean(RESTORE_ENABLED, true);
    }

    public void setRestoreEnabled(boolean enabled) {
        SettingsManager.getInstance().getPreferences().edit().putBoolean(RESTORE_ENABLED, enabled).apply();
    }
}
