package ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request;

import org.json.JSONObject;

/**
 * The server's answer to a new order: the order is created, or why it is not. A created order
 * carries its id, and whether the crew chosen (or any crew, when none was chosen) can take it; a
 * warning waits for the client to confirm the order.
 */
public class OrderForCreatingResponse {

    public static final String CREATED = "created";
    public static final String WARNING = "warning";
    public static final String PAYMENT_REJECTED = "payment_rejected";
    public static final String FAILED = "failed";
    public static final String REJECTED = "rejected";
    public static final String BLACKLISTED = "blacklisted";
    public static final String NO_CREWS = "no_crews";
    public static final String CREWS_BUSY = "crews_busy";
    public static final String INSUFFICIENT_FUNDS = "insufficient_funds";
    public static final String PAYMENT_REQUIRED = "payment_required";
    public static final String INVALID_ORDER_DATA = "invalid_order_data";

    private final String status;
    private final long orderId;
    private final boolean crewAvailable;
    private final String message;
    private final String warningMessage;

    public OrderForCreatingResponse(JSONObject json) {
        status = json.optString("status");
        orderId = json.optLong("order_id");
        crewAvailable = json.optBoolean("crew_available");
        message = json.optString("message", null);
        warningMessage = json.optString("warning_message", null);
    }

    public String getStatus() {
        return status;
    }

    /**
     * The created order's id, or the id of the order waiting for confirmation; 0 otherwise.
     */
    public long getOrderId() {
        return orderId;
    }

    public boolean isCreated() {
        return CREATED.equals(status);
    }

    public boolean isCrewAvailable() {
        return isCreated() && crewAvailable;
    }

    public boolean hasWarning() {
        return WARNING.equals(status) && warningMessage != null && !warningMessage.isEmpty();
    }

    public String getWarningMessage() {
        return warningMessage;
    }

    public boolean hasMessage() {
        return message != null && !message.isEmpty();
    }

    public String getMessage() {
        return message;
    }

    public boolean isPaymentRejected() {
        return PAYMENT_REJECTED.equals(status);
    }

    public boolean isFailed() {
        return FAILED.equals(status);
    }

    public boolean isRejected() {
        return REJECTED.equals(status);
    }

    public boolean isBlacklisted() {
        return BLACKLISTED.equals(status);
    }

    public boolean isNoCrews() {
        return NO_CREWS.equals(status);
    }

    public boolean isCrewsBusy() {
        return CREWS_BUSY.equals(status);
    }

    public boolean isInsufficientFunds() {
        return INSUFFICIENT_FUNDS.equals(status);
    }

    public boolean isPaymentRequired() {
        return PAYMENT_REQUIRED.equals(status);
    }

    public boolean isInvalidOrderData() {
        return INVALID_ORDER_DATA.equals(status);
    }
}
