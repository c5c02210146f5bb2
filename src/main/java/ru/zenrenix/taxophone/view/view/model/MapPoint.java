package ru.zenrenix.taxophone.view.view.model;

/**
 * A point on the map. It has coordinates once both are set.
 */
public class MapPoint {

    private Double latitude;
    private Double longitude;

    public boolean hasCoordinates() {
        return latitude != null && longitude != null;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
