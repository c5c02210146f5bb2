package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

/**
 * The current order's state as the server gave it last, and whether the screen still has to show
 * the checking that follows a change of the order.
 */
public class OrderStateInfo {

    private volatile String status;
    private volatile boolean needsUpdate;

    public OrderStateInfo(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isNeedsUpdate() {
        return needsUpdate;
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }
}
