package ru.zenrenix.taxophone.provider.crews_provider.models;

import org.json.JSONObject;

/**
 * What the client is told about the crew assigned to the order: the driver, the car and the
 * driver's phone.
 */
public class CrewInfo {

    private final String driverName;
    private final String car;
    private final String phone;

    public CrewInfo(JSONObject json) {
        driverName = json.optString("driver_name");
        car = json.optString("car");
        phone = json.optString("phone");
    }

    public String getDriverName() {
        return driverName;
    }

    public String getCar() {
        return car;
    }

    public String getPhone() {
        return phone;
    }
}
