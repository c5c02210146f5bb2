package ru.zenrenix.taxophone.core.payment.models;

import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;

/**
 * The Google Pay transaction of the order being created or followed, and the order's id once it
 * is created (0 before).
 */
public class GpayState {

    private final GpayTransaction transaction;
    private final long orderId;

    public GpayState(GpayTransaction transaction, long orderId) {
        this.transaction = transaction;
        this.orderId = orderId;
    }

    /**
     * Null when there is none.
     */
    public GpayTransaction getTransaction() {
        return transaction;
    }

    public long getOrderId() {
        return orderId;
    }

    /**
     * Whether a sum is held on the client's card and not yet charged or given back.
     */
    public boolean isHoldActive() {
        return transaction != null && transaction.isHeld();
    }
}
