package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * What an order's cost is calculated from: its route and the crew type asked for.
 */
public class OrderParams {

    /**
     * Which changes of an edited order count.
     */
    public enum ChangeType {
        ALL,
        ADDRESSES
    }

    private final List<Location> route = new ArrayList<>();
    private final String crewTypeId;

    public OrderParams(List<Location> route, String crewTypeId) {
        this.route.addAll(route);
        this.crewTypeId = crewTypeId;
    }

    public List<Location> getRoute() {
        return route;
    }

    public String getCrewTypeId() {
        return crewTypeId;
    }
}
