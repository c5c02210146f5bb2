/*
 * Parses one order from the dispatch server's JSON into a snapshot with no setters. Nested crew
 * and crew_info objects become Crew and CrewInfo when they are present. The route array becomes a
 * list of Locations through routeFromJson, which OrderDraft.routeToJson mirrors in the other
 * direction. Text fields absent from the JSON are null rather than empty, flags default to false
 * and the cost defaults to 0.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import android.location.Location;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

/**
 * An order as the dispatch server knows it: its state, its crew and its payment.
 */
public class Order {

    /**
     * States in which the order's crew is settled: a crew has taken it and the trip is not over.
     */
    private static final List<String> FINAL_STATES = Collections.unmodifiableList(
            Arrays.asList("crew_assigned", "moving_to_source_address", "crew_at_place", "client_inside"));

    private final long id;
    private final String state;
    private final Crew crew;
    private final CrewInfo crewInfo;
    private final String car;
    private final String details;
    private final String payment;
    private final String cancelMessage;
    private final String specialTransportState;
    private final boolean crewArrived;
    private final boolean paymentConfirmed;
    private final boolean paymentFailed;
    private final boolean preOrder;
    private final boolean scheduled;
    private final List<Location> route;
    private final String crewTypeId;
    private final String chatId;
    private final double cost;

    public Order(JSONObject json) {
        id = json.optLong("id");
        // The null fallback keeps a missing state apart from an empty one, so an absent key gives
        // null and not an empty string.
        state = json.optString("state", null);
        JSONObject crewJson = json.optJSONObject("crew");
        // A missing crew, or one that is not a JSON object, leaves crew null, so callers check it
        // before use. The same holds for crewInfo.
        crew = crewJson != null ? new Crew(crewJson) : null;
        JSONObject crewInfoJson = json.optJSONObject("crew_info");
        crewInfo = crewInfoJson != null ? new CrewInfo(crewInfoJson) : null;
        car = json.optString("car", null);
        details = json.optString("details", null);
        payment = json.optString("payment", null);
        cancelMessage = json.optString("cancel_message", null);
        specialTransportState = json.optString("special_transport_state", null);
        crewArrived = json.optBoolean("crew_arrived");
        paymentConfirmed = json.optBoolean("payment_confirmed");
        paymentFailed = json.optBoolean("payment_failed");
        preOrder = json.optBoolean("pre_order");
        scheduled = json.optBoolean("scheduled");
        route = routeFromJson(json.optJSONArray("route"));
        crewTypeId = json.optString("crew_type_id", null);
        chatId = json.optString("chat_id", null);
        // The cost is 0 when it is absent, and also when its value cannot be read as a number.
        cost = json.optDouble("cost", 0);
    }

    public static List<Location> routeFromJson(JSONArray array) {
        List<Location> points = new ArrayList<>();
        // A null array gives an empty list rather than null. The null check sits in the loop
        // condition, so the loop then runs zero times.
        for (int i = 0; array != null && i < array.length(); i++) {
            // Each element is expected to be an object holding lat and lon. A missing coordinate
            // gives NaN for that point.
            JSONObject point = array.optJSONObject(i);
            Location location = new Location("server");
            location.setLatitude(point.optDouble("lat"));
            location.setLongitude(point.optDouble("lon"));
            points.add(location);
        }
        return points;
    }

    /**
     * Returns the one shared unmodifiable list. A state is in it only from crew_assigned until
     * client_inside.
     */
    public static List<String> getFinalStates() {
        return FINAL_STATES;
    }

    public long getId() {
        return id;
    }

    /**
     * The server's id of the order, or null while the order is not created.
     */
    public Long getOrderId() {
        // An id of 0, which optLong gives for a missing or unreadable id, is reported as null,
        // while id 42 returns 42.
        return id != 0 ? id : null;
    }

    public String getState() {
        return state;
    }

    /**
     * Returns the same value as getState.
     */
    public String getStatus() {
        return state;
    }

    public Crew getCrew() {
        return crew;
    }

    public CrewInfo getCrewInfo() {
        return crewInfo;
    }

    public String getCar() {
        return car;
    }

    public String getDetails() {
        return details;
    }

    public String getPayment() {
        return payment;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public String getSpecialTransportState() {
        return specialTransportState;
    }

    public boolean isCrewArrived() {
        return crewArrived;
    }

    public boolean isPaymentConfirmed() {
        return paymentConfirmed;
    }

    public boolean isPaymentFailed() {
        return paymentFailed;
    }

    public boolean isPreOrder() {
        return preOrder;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    /**
     * The pickup point first, then the stops and the destination.
     */
    public List<Location> getRoute() {
        return route;
    }

    public String getCrewTypeId() {
        return crewTypeId;
    }

    /**
     * The id of the chat with the driver, or null while the order has none.
     */
    public String getChatId() {
        return chatId;
    }

    public double getCost() {
        return cost;
    }
}
