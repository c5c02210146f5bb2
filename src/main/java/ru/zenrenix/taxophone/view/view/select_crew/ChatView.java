package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.domain.chat.ChatManager;
import ru.zenrenix.taxophone.provider.chat_provider.models.ChatMessage;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.view.view.AccelerateOrderView;
import ru.zenrenix.taxophone.view.view.states.MarkersDisplayingType;

/**
 * The chat with the driver: the driver and the car, the order, the messages (the driver's on the
 * left, the client's on the right) and a field to write one. A message written while there is no
 * connection waits and is sent when the chat reconnects.
 */
public class ChatView extends LinearLayout {

    /**
     * What the chat is opened for.
     */
    public enum WorkMode {
        /**
         * The chat of the order being followed; it shows the order's state.
         */
        STATE
    }

    public interface Listener {

        /**
         * The client hides the chat.
         */
        void onChatClosed();

        void onChatMessage(String message);

        /**
         * The client asks for the messages again.
         */
        void onChatReloadRequested();

        /**
         * The client asks for the crew's details again.
         */
        void updateChatCrewInfo();

        /**
         * The client leaves the chat and its map.
         */
        void closeChat();

        /**
         * The client opens the map of the chat in a mode: DRIVER_LOCATION shows the driver.
         */
        void onMapModeChanged(MarkersDisplayingType mode);
    }

    private final List<ChatMessage> messages = new ArrayList<>();
    private final TextView crewView;
    private final TextView orderView;
    private final TextView offlineView;
    private final LinearLayout messagesView;
    private final EditText inputView;
    private Listener listener;
    private WorkMode workMode = WorkMode.STATE;
    private AccelerateOrderView.DisplayState displayState = AccelerateOrderView.DisplayState.HIDDEN;
    private CrewInfo crewInfo;
    private Order order;
    private boolean internetAvailable = true;
    private String pendingMessage;

    public ChatView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundResource(R.color.panel_background);
        inflate(context, R.layout.view_chat, this);
        crewView = findViewById(R.id.chat_crew);
        orderView = findViewById(R.id.chat_order);
        offlineView = findViewById(R.id.chat_offline);
        messagesView = findViewById(R.id.chat_messages);
        inputView = findViewById(R.id.chat_input);
        crewView.setOnClickListener(v -> {
            if (listener != null) {
                listener.updateChatCrewInfo();
            }
        });
        findViewById(R.id.chat_driver).setOnClickListener(v -> {
            if (listener != null) {
                listener.onMapModeChanged(MarkersDisplayingType.DRIVER_LOCATION);
            }
        });
        findViewById(R.id.chat_reload).setOnClickListener(v -> {
            if (listener != null) {
                listener.onChatReloadRequested();
            }
        });
        findViewById(R.id.chat_hide).setOnClickListener(v -> {
            if (listener != null) {
                listener.onChatClosed();
            }
        });
        findViewById(R.id.chat_close).setOnClickListener(v -> {
            if (listener != null) {
                listener.closeChat();
                listener.onChatClosed();
            }
        });
        findViewById(R.id.chat_send).setOnClickListener(v -> send());
        refresh();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    public AccelerateOrderView.DisplayState getDisplayState() {
        return displayState;
    }

    public void setDisplayState(AccelerateOrderView.DisplayState displayState) {
        this.displayState = displayState;
    }

    public void setCrewInfo(CrewInfo crewInfo) {
        this.crewInfo = crewInfo;
    }

    public void setCreatedOrder(Order order) {
        this.order = order;
        refresh();
    }

    public void setMessages(List<ChatMessage> messages) {
        this.messages.clear();
        if (messages != null) {
            this.messages.addAll(messages);
        }
        refresh();
    }

    /**
     * The driver's messages the client has not seen, as the chat's manager counts them; none while
     * the chat is shown.
     */
    public int getUnreadCount() {
        if (displayState == AccelerateOrderView.DisplayState.VISIBLE) {
            return 0;
        }
        return ChatManager.getInstance().getUnreadCount();
    }

    public void setInternetAvailable(boolean available) {
        internetAvailable = available;
        refresh();
    }

    /**
     * Sends the message that waited for the connection, if there is one.
     */
    public void reconnect() {
        if (internetAvailable && pendingMessage != null) {
            String message = pendingMessage;
            pendingMessage = null;
            if (listener != null) {
                listener.onChatMessage(message);
            }
        }
        refresh();
    }

    /**
     * Forgets the messages and the listener, once the chat is no longer used.
     */
    public void release() {
        listener = null;
        pendingMessage = null;
        messages.clear();
        messagesView.removeAllViews();
    }

    public void refresh() {
        crewView.setText(crewInfo == null ? getContext().getString(R.string.chat_crew_unknown)
                : getContext().getString(R.string.chat_crew, crewInfo.getDriverName(), crewInfo.getCar()));
        boolean showOrder = workMode == WorkMode.STATE && order != null;
        orderView.setVisibility(showOrder ? VISIBLE : GONE);
        if (showOrder) {
            orderView.setText(getContext().getString(R.string.chat_order, order.getId(), order.getState()));
        }
        offlineView.setVisibility(internetAvailable ? GONE : VISIBLE);
        messagesView.removeAllViews();
        for (ChatMessage message : messages) {
            TextView messageView = new TextView(getContext());
            messageView.setText(message.getText());
            messageView.setGravity(message.isFromDriver() ? Gravity.START : Gravity.END);
            messagesView.addView(messageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private void send() {
        String message = inputView.getText().toString().trim();
        if (TextUtils.isEmpty(message)) {
            return;
        }
        inputView.setText(null);
        if (!internetAvailable) {
            pendingMessage = message;
        } else if (listener != null) {
            listener.onChatMessage(message);
        }
    }
}
