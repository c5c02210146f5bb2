package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import android.location.Location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;

/**
 * The order the client is putting together, or the changes to a created order: its addresses,
 * crew type, options, comment, promo code, payment method, tips, acceleration, pre-order time and
 * the crew chosen. Each change is emitted to {@link #observeChanges()}.
 */
public class OrderDraft {

    public static final String PAYMENT_CASH = "cash";
    public static final String PAYMENT_CARD = "card";
    public static final String PAYMENT_GPAY = "gpay";
    public static final String PAYMENT_BALANCE = "balance";

    private final PublishSubject<OrderDraft> changes = PublishSubject.create();
    private final List<Location> route = new ArrayList<>();
    private OrderOptions options = new OrderOptions(Collections.emptyList(), null);
    private CrewType crewType;
    private String comment;
    private String promoCode;
    private String paymentMethod = PAYMENT_CASH;
    private double tips;
    private double acceleration;
    private Long preOrderTime;
    private Crew selectedCrew;
    private boolean modified;
    private boolean paymentMethodPicked;

    public Observable<OrderDraft> observeChanges() {
        return changes;
    }

    private void changed() {
        changes.onNext(this);
    }

    /**
     * The pickup point first, then the stops and the destination.
     */
    public synchronized List<Location> getRoute() {
        return new ArrayList<>(route);
    }

    public void setRoute(List<Location> points) {
        synchronized (this) {
            route.clear();
            route.addAll(points);
        }
        changed();
    }

    /**
     * Sets the route's last point; a route of the pickup point alone gets it added.
     */
    public void setDestination(Location destination) {
        synchronized (this) {
            if (route.size() >= 2) {
                route.set(route.size() - 1, destination);
            } else {
                route.add(destination);
            }
        }
        changed();
    }

    public OrderOptions getOptions() {
        return options;
    }

    public void setOptions(OrderOptions options) {
        this.options = options;
        changed();
    }

    public CrewType getCrewType() {
        return crewType;
    }

    public void setCrewType(CrewType crewType) {
        this.crewType = crewType;
        changed();
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
        changed();
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
        changed();
    }

    /**
     * One of the PAYMENT_ constants.
     */
    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
        paymentMethodPicked = true;
        changed();
    }

    /**
     * Whether the client picked a payment method since the order was last sent; the server may have
     * changed the order's own since.
     */
    public boolean isPaymentMethodPicked() {
        return paymentMethodPicked;
    }

    public double getTips() {
        return tips;
    }

    public void setTips(double tips) {
        this.tips = tips;
        changed();
    }

    /**
     * The sum the client adds to the cost so that a crew takes the order sooner.
     */
    public double getAcceleration() {
        return acceleration;
    }

    public void setAcceleration(double acceleration) {
        this.acceleration = acceleration;
        changed();
    }

    /**
     * The time, in milliseconds since the epoch, the car is ordered for; null for now.
     */
    public Long getPreOrderTime() {
        return preOrderTime;
    }

    public void setPreOrderTime(Long preOrderTime) {
        this.preOrderTime = preOrderTime;
        changed();
    }

    public boolean isPreOrder() {
        return preOrderTime != null;
    }

    public Crew getSelectedCrew() {
        return selectedCrew;
    }

    public void setSelectedCrew(Crew selectedCrew) {
        this.selectedCrew = selectedCrew;
    }

    /**
     * Whether the client changed a created order's options, comment, payment or tips since it was
     * last sent.
     */
    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
        if (!modified) {
            paymentMethodPicked = false;
        }
    }

    /**
     * Forgets everything but the addresses, the crew type, the options and the payment method,
     * which the next order starts from.
     */
    public void clear() {
        comment = null;
        promoCode = null;
        tips = 0;
        acceleration = 0;
        preOrderTime = null;
        selectedCrew = null;
        modified = false;
        changed();
    }

    public void resetAddresses() {
        setRoute(Collections.emptyList());
    }

    public void resetOptions() {
        setOptions(new OrderOptions(Collections.emptyList(), null));
    }

    /**
     * The draft as the server takes it when an order is created or changed.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("route", routeToJson(getRoute()));
        json.put("crew_type_id", crewType != null ? crewType.getId() : JSONObject.NULL);
        options.writeTo(json);
        json.put("comment", comment != null ? comment : JSONObject.NULL);
        json.put("promo_code", promoCode != null ? promoCode : JSONObject.NULL);
        json.put("payment_method", paymentMethod);
        json.put("tips", tips);
        json.put("acceleration", acceleration);
        json.put("pre_order_time", preOrderTime != null ? preOrderTime : JSONObject.NULL);
        json.put("crew_id", selectedCrew != null ? selectedCrew.getId() : JSONObject.NULL);
        return json;
    }

    public static JSONArray routeToJson(List<Location> points) throws JSONException {
        JSONArray array = new JSONArray();
        for (Location point : points) {
            array.put(new JSONObject().put("lat", point.getLatitude()).put("lon", point.getLongitude()));
        }
        return array;
    }
}
