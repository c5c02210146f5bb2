package ru.zenrenix.taxophone.core.payment;

import java.util.concurrent.atomic.AtomicLong;

import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;

/**
 * Stands in for Google Pay, which can't be had here. Asked to hold a sum on the client's card, it
 * answers unpaid: nothing is held. Only a test's own call to {@link #setHoldsPaid(boolean)} makes
 * the following holds succeed. A refund gives back a held sum.
 */
public class GpayClient {

    private static GpayClient instance;

    private final AtomicLong transactionIds = new AtomicLong();
    private volatile boolean holdsPaid;

    public static synchronized GpayClient getInstance() {
        if (instance == null) {
            instance = new GpayClient();
        }
        return instance;
    }

    public GpayTransaction hold(double amount) {
        if (!holdsPaid) {
            return new GpayTransaction(null, amount, GpayTransaction.UNPAID);
        }
        return new GpayTransaction("gpay-" + transactionIds.incrementAndGet(), amount, GpayTransaction.HELD);
    }

    public GpayTransaction refund(GpayTransaction transaction) {
        return transaction.isHeld() ? transaction.withState(GpayTransaction.REFUNDED) : transaction;
    }

    /**
     * For tests only: whether the holds that follow succeed.
     */
    public void setHoldsPaid(boolean holdsPaid) {
        this.holdsPaid = holdsPaid;
    }
}
