/*
 * Holds one crew parsed from the server's JSON, with its coordinates packed into a Location.
 * Identity is the numeric id alone, so a newer copy of the same crew equals the old one in lists,
 * sets and maps.
 */
package ru.zenrenix.taxophone.provider.crews_provider.models;

import android.location.Location;

import org.json.JSONObject;

/**
 * A crew: a driver with a car, where it is and how far it is from the client.
 */
public class Crew {

    private final int id;
    private final String name;
    private final String car;
    private final String phone;
    private final String crewTypeId;
    private final Location location;
    private final int arrivalMinutes;

    public Crew(JSONObject json) {
        id = json.optInt("id");
        name = json.optString("name");
        car = json.optString("car");
        phone = json.optString("phone");
        crewTypeId = json.optString("crew_type_id");
        // A missing lat or lon makes optDouble return NaN, so a crew without coordinates gets a
        // Location of NaN, NaN.
        location = new Location("server");
        location.setLatitude(json.optDouble("lat"));
        location.setLongitude(json.optDouble("lon"));
        arrivalMinutes = json.optInt("arrival_minutes");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCar() {
        return car;
    }

    public String getPhone() {
        return phone;
    }

    public String getCrewTypeId() {
        return crewTypeId;
    }

    public Location getLocation() {
        return location;
    }

    public int getArrivalMinutes() {
        return arrivalMinutes;
    }

    @Override
    public boolean equals(Object other) {
        // Only the id is compared: two crews with id 7 are equal even when their positions or
        // names differ. hashCode returns that same id, so hash lookups agree with equals.
        return other instanceof Crew && ((Crew) other).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
