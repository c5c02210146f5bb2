package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * A copy of the order's route that the client edits on the map before the order is updated: its
 * points and the one being moved now.
 */
public class OrderWorkCopy {

    private final List<Location> points = new ArrayList<>();
    private int currentPointIndex;

    public OrderWorkCopy(List<Location> points) {
        this.points.addAll(points);
    }

    public List<Location> getPoints() {
        return points;
    }

    public int getPointsCount() {
        return points.size();
    }

    public int getCurrentPointIndex() {
        return currentPointIndex;
    }

    public void setCurrentPointIndex(int currentPointIndex) {
        this.currentPointIndex = currentPointIndex;
    }

    public void setPoint(int index, Location location) {
        points.set(index, location);
    }
}
