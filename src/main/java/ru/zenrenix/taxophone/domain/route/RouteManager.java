package ru.zenrenix.taxophone.domain.route;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * The route of the followed order as the map draws it: the pickup point, the stops and the
 * destination, and its length along straight lines.
 */
public class RouteManager {

    private static RouteManager instance;

    private volatile List<Location> route = new ArrayList<>();

    public static synchronized RouteManager getInstance() {
        if (instance == null) {
            instance = new RouteManager();
        }
        return instance;
    }

    public List<Location> getRoute() {
        return route;
    }

    public void setRoute(List<Location> points) {
        route = new ArrayList<>(points);
    }

    public double getDistanceKm() {
        List<Location> points = route;
        double meters = 0;
        for (int i = 1; i < points.size(); i++) {
            meters += points.get(i - 1).distanceTo(points.get(i));
        }
        return meters / 1000;
    }

    public void clear() {
        route = new ArrayList<>();
    }
}
