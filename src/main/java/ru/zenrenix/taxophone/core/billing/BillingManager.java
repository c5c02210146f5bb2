package ru.zenrenix.taxophone.core.billing;

import ru.zenrenix.taxophone.core.billing.models.BalanceInfo;

/**
 * Holds the client's balance as the last sync brought it.
 */
public class BillingManager {

    private static BillingManager instance;

    private volatile BalanceInfo balanceInfo;

    public static synchronized BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager();
        }
        return instance;
    }

    /**
     * Null until the first sync.
     */
    public BalanceInfo getBalanceInfo() {
        return balanceInfo;
    }

    public void setBalanceInfo(BalanceInfo balanceInfo) {
        this.balanceInfo = balanceInfo;
    }
}
