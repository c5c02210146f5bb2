/*
 * Copies a history bundle's id and date into final fields when it is built; a null bundle throws
 * at construction.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.history.HistoryBundle;

/**
 * The bundle shown in the bundle state panel.
 */
public class OrderBundle {

    private final long id;
    private final String date;

    public OrderBundle(HistoryBundle bundle) {
        id = bundle.getId();
        date = bundle.getDate();
    }

    public long getId() {
        return id;
    }

    public String getDate() {
        return date;
    }
}
