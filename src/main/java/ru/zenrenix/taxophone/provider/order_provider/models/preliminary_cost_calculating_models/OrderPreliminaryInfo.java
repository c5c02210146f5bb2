package ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

import org.json.JSONObject;

/**
 * What an order would cost before it is created: the cost, the route's length and the penalty for
 * an earlier cancellation that the cost includes. Empty (all zero) while nothing is calculated.
 */
public class OrderPreliminaryInfo {

    private final double cost;
    private final double distanceKm;
    private final double penalty;

    public OrderPreliminaryInfo() {
        this(new JSONObject());
    }

    public OrderPreliminaryInfo(JSONObject json) {
        cost = json.optDouble("cost", 0);
        distanceKm = json.optDouble("distance_km", 0);
        penalty = json.optDouble("penalty", 0);
    }

    public double getCost() {
        return cost;
    }

    public double getDistanceKm() {
        return distanceKm;
    }

    public double getPenalty() {
        return penalty;
    }
}
