package ru.zenrenix.taxophone.core.special_transport;

/**
 * Counts the client's special transport orders that are not over, as the last sync brought it.
 */
public class SpecialTransportManager {

    private static SpecialTransportManager instance;

    private volatile int ordersCount;

    public static synchronized SpecialTransportManager getInstance() {
        if (instance == null) {
            instance = new SpecialTransportManager();
        }
        return instance;
    }

    public int getOrdersCount() {
        return ordersCount;
    }

    public void setOrdersCount(int ordersCount) {
        this.ordersCount = ordersCount;
    }
}
