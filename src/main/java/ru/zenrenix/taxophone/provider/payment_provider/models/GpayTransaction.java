package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A Google Pay transaction for an order: the sum held on the client's card, and whether it is
 * held, charged or given back. {@link #EMPTY_TRAN} stands for no transaction.
 */
public class GpayTransaction {

    public static final String UNPAID = "unpaid";
    public static final String HELD = "held";
    public static final String CHARGED = "charged";
    public static final String REFUNDED = "refunded";

    public static final GpayTransaction EMPTY_TRAN = new GpayTransaction(null, 0, UNPAID);

    private final String id;
    private final double amount;
    private final String state;

    public GpayTransaction(String id, double amount, String state) {
        this.id = id;
        this.amount = amount;
        this.state = state;
    }

    public String getId() {
        return id;
    }

    public double getAmount() {
        return amount;
    }

    public String getState() {
        return state;
    }

    public boolean isHeld() {
        return HELD.equals(state);
    }

    public boolean isCharged() {
        return CHARGED.equals(state);
    }

    public GpayTransaction withState(String newState) {
        return new GpayTransaction(id, amount, newState);
    }
}
