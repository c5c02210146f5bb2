package ru.zenrenix.taxophone.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the dispatch server, which can't be had here: an HTTP server on the loopback
 * address that keeps everything in memory and answers the calls the app makes from what it holds.
 * A test seeds it with the history bundles, their orders and each order's track; with the crew
 * types, the crews and where they are, the client and their settings, promo codes and road
 * events. The orders the app creates are kept with their states, crews, costs and chats, and a
 * test, standing in for the driver's side, moves them through their states, writes to the chat
 * and moves the driver.
 */
public class DispatchServerStub {

    /**
     * How far from the pickup point a crew may be to take the order.
     */
    private static final double CREW_RADIUS_KM = 5;
    /**
     * How fast a crew drives to the client, in minutes per kilometre.
     */
    private static final double MINUTES_PER_KM = 2;
    /**
     * What a cancellation costs once the crew is assigned.
     */
    private static final double CANCEL_PENALTY = 100;
    private static final int ORDER_NOT_FOUND = 104;
    private static final int NO_PHONE = 105;
    private static final int ORDER_IS_OVER = 106;
    private static final int PROMO_NOT_FOUND = 107;
    private static final int BAD_REQUEST = 108;
    private static final int CARD_AUTH_REFUSED = 109;
    private static final List<String> SEARCH_STATES = Arrays.asList(
            "unconfirmed", "new", "in_queue", "driver_refused");
    private static final List<String> OVER_STATES = Arrays.asList(
            "finished", "aborted", "calc_completed", "pay_type_defined", "canceled", "rejected", "closed");
    private static final List<String> PENALTY_STATES = Arrays.asList(
            "crew_assigned", "moving_to_source_address", "crew_at_place");

    private final HttpServer server;
    private final Map<Long, JSONObject> bundles = new LinkedHashMap<>();
    private final Map<Long, List<Long>> bundleOrders = new LinkedHashMap<>();
    private final Map<Long, JSONObject> orders = new LinkedHashMap<>();
    private final Map<Long, JSONArray> tracks = new LinkedHashMap<>();
    private final Map<String, JSONObject> crewTypes = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> crews = new LinkedHashMap<>();
    private final Map<Integer, Integer> crewMoves = new HashMap<>();
    private final Map<String, Map<Integer, Integer>> realtimeSessions = new HashMap<>();
    private final Map<Long, JSONObject> appOrders = new LinkedHashMap<>();
    private final Map<Long, JSONArray> chats = new HashMap<>();
    private final Map<String, JSONObject> promoCodes = new HashMap<>();
    private final Map<String, JSONObject> roadEventTypes = new LinkedHashMap<>();
    private final JSONArray roadEvents = new JSONArray();
    private final JSONObject settings = new JSONObject();
    private String clientPhone;
    private boolean registered = true;
    private double balance;
    private boolean refillAvailable;
    private int unreadNews;
    private String dispatcherPhone;
    private boolean blacklisted;
    private boolean cardDeclined;
    private JSONObject cardAuth;
    private double cardAuthAmount;
    private double surge = 1;
    private int maxActiveOrders = 3;
    private double penaltyOwed;
    private long nextOrderId = 1000;
    private long nextMessageId = 1;
    private long nextRoadEventId = 1;
    private volatile boolean failing;

    /**
     * Refuses a call with an HTTP status and the server's error code.
     */
    private static final class Refusal extends Exception {

        final int status;
        final int code;

        Refusal(int status, int code) {
            this.status = status;
            this.code = code;
        }
    }

    public DispatchServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * While set, every call fails with HTTP 500.
     */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    public synchronized void addHistoryBundle(long id, String date) throws JSONException {
        bundles.put(id, new JSONObject().put("id", id).put("date", date));
        bundleOrders.put(id, new ArrayList<>());
    }

    public synchronized void addOrder(long bundleId, long orderId, String status, String... attributes)
            throws JSONException {
        orders.put(orderId, new JSONObject().put("id", orderId).put("status", status)
                .put("attributes", new JSONArray(attributes)));
        bundleOrders.get(bundleId).add(orderId);
        tracks.put(orderId, new JSONArray());
    }

    public synchronized void addTrackPoint(long orderId, double lat, double lon) throws JSONException {
        tracks.get(orderId).put(new JSONObject().put("lat", lat).put("lon", lon));
    }

    // ---------- Seeding: crews, the client, promo codes, road events ----------

    /**
     * A crew type and its tariff: the cost of a trip is the base cost and the cost of each
     * kilometre.
     */
    public synchronized void addCrewType(String id, String name, boolean specialTransport, double baseCost,
                                         double perKm) throws JSONException {
        crewTypes.put(id, new JSONObject().put("id", id).put("name", name)
                .put("special_transport", specialTransport).put("base_cost", baseCost).put("per_km", perKm));
    }

    public synchronized void addCrew(int id, String name, String car, String phone, String crewTypeId,
                                     double lat, double lon) throws JSONException {
        crews.put(id, new JSONObject().put("id", id).put("name", name).put("car", car).put("phone", phone)
                .put("crew_type_id", crewTypeId).put("lat", lat).put("lon", lon));
        crewMoves.put(id, 0);
    }

    /**
     * The driver's side: the crew is now at the point.
     */
    public synchronized void moveDriver(int crewId, double lat, double lon) throws JSONException {
        crews.get(crewId).put("lat", lat).put("lon", lon);
        crewMoves.put(crewId, crewMoves.get(crewId) + 1);
    }

    /**
     * One of the client's settings (see ClientSettings for the keys).
     */
    public synchronized void setSetting(String key, boolean value) throws JSONException {
        settings.put(key, value);
    }

    public synchronized void setClient(String phone, boolean registered) {
        this.clientPhone = phone;
        this.registered = registered;
    }

    public synchronized void setBalance(double balance, boolean refillAvailable) {
        this.balance = balance;
        this.refillAvailable = refillAvailable;
    }

    public synchronized void setUnreadNews(int unreadNews) {
        this.unreadNews = unreadNews;
    }

    public synchronized void setDispatcherPhone(String dispatcherPhone) {
        this.dispatcherPhone = dispatcherPhone;
    }

    /**
     * While set, the client's orders are refused.
     */
    public synchronized void setBlacklisted(boolean blacklisted) {
        this.blacklisted = blacklisted;
    }

    /**
     * While set, the client's card pays for nothing: new card orders are refused, and created ones
     * are switched to cash.
     */
    public synchronized void setCardDeclined(boolean cardDeclined) {
        this.cardDeclined = cardDeclined;
    }

    /**
     * The bank asks the client's card to be authorised: by a held amount ("amount") or on a web
     * form at the URL ("web_form").
     */
    public synchronized void setCardAuth(String type, String url) throws JSONException {
        cardAuth = new JSONObject().put("type", type).put("url", url).put("required", true);
    }

    /**
     * The bank holds a small amount on the client's card, and the client confirms the card by
     * entering it.
     */
    public synchronized void setCardAuthAmount(double amount) throws JSONException {
        setCardAuth("amount", null);
        cardAuthAmount = amount;
    }

    /**
     * The demand coefficient costs are multiplied by; above 1 a new order waits for the client to
     * confirm the raised cost.
     */
    public synchronized void setSurge(double surge) {
        this.surge = surge;
    }

    public synchronized void setMaxActiveOrders(int maxActiveOrders) {
        this.maxActiveOrders = maxActiveOrders;
    }

    public synchronized void addPromoCode(String code, double discount, String description) throws JSONException {
        promoCodes.put(code, new JSONObject().put("code", code).put("discount", discount)
                .put("description", description));
    }

    public synchronized void addRoadEventType(String type, String name) throws JSONException {
        roadEventTypes.put(type, new JSONObject().put("id", type).put("name", name));
    }

    public synchronized void addRoadEvent(String type, String comment, double lat, double lon) throws JSONException {
        roadEvents.put(new JSONObject().put("id", nextRoadEventId++).put("type", type).put("comment", comment)
                .put("lat", lat).put("lon", lon));
    }

    // ---------- The driver's side ----------

    /**
     * The crew takes the order (or confirms the order the client gave it).
     */
    public synchronized void assignCrew(long orderId, int crewId) throws JSONException {
        JSONObject crew = crews.get(crewId);
        appOrder(orderId).put("crew_id", crewId).put("state", "crew_assigned").put("car", crew.getString("car"))
                .put("crew_info", new JSONObject().put("driver_name", crew.getString("name"))
                        .put("car", crew.getString("car")).put("phone", crew.getString("phone")));
    }

    public synchronized void driverOnTheWay(long orderId) throws JSONException {
        appOrder(orderId).put("state", "moving_to_source_address");
    }

    /**
     * The crew is at the pickup point.
     */
    public synchronized void driverArrived(long orderId) throws JSONException {
        JSONObject order = appOrder(orderId);
        JSONObject pickup = order.getJSONArray("route").getJSONObject(0);
        moveDriver(order.getInt("crew_id"), pickup.getDouble("lat"), pickup.getDouble("lon"));
        order.put("state", "crew_at_place").put("crew_arrived", true);
    }

    /**
     * The client is in the car.
     */
    public synchronized void startTrip(long orderId) throws JSONException {
        appOrder(orderId).put("state", "client_inside");
    }

    /**
     * The trip is over; an order paid online is paid.
     */
    public synchronized void finishTrip(long orderId) throws JSONException {
        JSONObject order = appOrder(orderId);
        order.put("state", "finished").put("cost", cost(order));
        order.put("payment_confirmed", !"cash".equals(order.getString("payment")));
    }

    /**
     * The finished trip's cost is calculated; the client can rate the trip.
     */
    public synchronized void calculateCost(long orderId) throws JSONException {
        appOrder(orderId).put("state", "calc_completed");
    }

    /**
     * No crew takes the order yet: it waits in the queue, where the client may speed it up.
     */
    public synchronized void queueOrder(long orderId) throws JSONException {
        appOrder(orderId).put("state", "in_queue");
    }

    /**
     * The driver refuses the order; it looks for a crew again.
     */
    public synchronized void driverCancels(long orderId) throws JSONException {
        appOrder(orderId).put("state", "driver_refused").put("crew_id", JSONObject.NULL)
                .put("crew_info", JSONObject.NULL).put("car", JSONObject.NULL).put("crew_arrived", false);
    }

    public synchronized void sendDriverMessage(long orderId, String text) throws JSONException {
        appOrder(orderId);
        chats.get(orderId).put(new JSONObject().put("id", nextMessageId++).put("text", text)
                .put("author", "driver").put("read", false));
    }

    public synchronized String getOrderState(long orderId) throws JSONException {
        return appOrder(orderId).getString("state");
    }

    /**
     * The rating the client gave the order, or 0.
     */
    public synchronized int getOrderRating(long orderId) throws JSONException {
        return appOrder(orderId).optInt("rating");
    }

    /**
     * How many times the client asked to be put through to the order's driver.
     */
    public synchronized int getCallsRequested(long orderId) {
        return appOrder(orderId).optInt("calls");
    }

    private JSONObject appOrder(long orderId) {
        JSONObject order = appOrders.get(orderId);
        if (order == null) {
            throw new IllegalArgumentException("No order " + orderId);
        }
        return order;
    }

    // ---------- Answering ----------

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String[] path = uri.getPath().replaceAll("^/+|/+$", "").split("/");
        Map<String, String> query = parseQuery(uri.getRawQuery());
        boolean post = "POST".equals(exchange.getRequestMethod());
        String request = read(exchange.getRequestBody());
        Object answer;
        int code;
        try {
            answer = failing ? null : post ? answerPost(path, new JSONObject(request.isEmpty() ? "{}" : request))
                    : answer(path, query);
            code = failing ? 500 : answer == null ? 404 : 200;
        } catch (Refusal refusal) {
            answer = errorBody(refusal.code);
            code = refusal.status;
        } catch (JSONException | NumberFormatException | NullPointerException e) {
            answer = errorBody(BAD_REQUEST);
            code = 400;
        }
        byte[] body = (answer == null ? "{}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String errorBody(int code) {
        return "{\"code\":" + code + "}";
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], "UTF-8"),
                        parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private synchronized Object answer(String[] path, Map<String, String> query) throws JSONException, Refusal,
            IOException {
        if (path.length == 2 && path[0].equals("bundles") && path[1].equals("history")) {
            return new JSONArray(bundles.values());
        }
        if (path.length >= 2 && path[0].equals("bundles")) {
            long id = Long.parseLong(path[1]);
            List<Long> ids = bundleOrders.get(id);
            if (ids == null) {
                return null;
            }
            if (path.length == 2) {
                return new JSONObject(bundles.get(id).toString()).put("orders_count", ids.size());
            }
            if (path.length == 3 && path[2].equals("orders")) {
                JSONArray list = new JSONArray();
                for (long orderId : ids) {
                    list.put(orders.get(orderId));
                }
                return list;
            }
        }
        if (path.length == 3 && path[0].equals("orders") && path[2].equals("track")) {
            return tracks.get(Long.parseLong(path[1]));
        }
        String route = String.join("/", path);
        switch (route) {
            case "settings":
                return settings;
            case "client":
                return client();
            case "contacts":
                return new JSONObject().put("dispatcher_phone", dispatcherPhone != null ? dispatcherPhone : JSONObject.NULL);
            case "crew_types":
                return new JSONArray(crewTypes.values());
            case "road_events/types":
                return new JSONArray(roadEventTypes.values());
            case "road_events":
                return roadEvents;
            case "crews":
                return freeCrews(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")),
                        query.get("crew_type_id"));
            case "orders/active":
                return activeOrders();
            default:
                break;
        }
        if (path.length == 2 && path[0].equals("crews")) {
            int crewId = Integer.parseInt(path[1]);
            JSONObject crew = crews.get(crewId);
            if (crew == null) {
                return null;
            }
            double lat = Double.parseDouble(query.get("lat"));
            double lon = Double.parseDouble(query.get("lon"));
            return crewNear(crew, lat, lon).put("available", isFree(crewId) && distanceKm(crew, lat, lon) <= CREW_RADIUS_KM);
        }
        if (path.length >= 2 && path[0].equals("orders")) {
            JSONObject order = findAppOrder(path[1]);
            long orderId = order.getLong("id");
            if (path.length == 2) {
                return orderJson(order);
            }
            switch (path[2]) {
                case "crews":
                    JSONObject pickup = order.getJSONArray("route").getJSONObject(0);
                    return freeCrews(pickup.getDouble("lat"), pickup.getDouble("lon"), order.getString("crew_type_id"));
                case "chat":
                    return chats.get(orderId);
                case "payment":
                    return payment(order);
                case "cost":
                    return new JSONObject().put("cost", cost(order));
                default:
                    return null;
            }
        }
        if (path.length == 3 && path[0].equals("payment") && path[1].equals("methods")) {
            return new JSONObject().put("available", isPaymentAvailable(path[2], Double.parseDouble(query.get("cost"))));
        }
        if (path.length == 2 && path[0].equals("promo")) {
            JSONObject promo = promoCodes.get(path[1]);
            if (promo == null) {
                throw new Refusal(404, PROMO_NOT_FOUND);
            }
            return promo;
        }
        if (path.length == 3 && path[0].equals("realtime") && path[1].equals("sessions")) {
            return movedCrews(path[2]);
        }
        return null;
    }

    private synchronized Object answerPost(String[] path, JSONObject request) throws JSONException, Refusal {
        String route = String.join("/", path);
        switch (route) {
            case "orders/preliminary": {
                JSONObject type = crewTypes.get(request.optString("crew_type_id"));
                if (type == null) {
                    throw new Refusal(400, BAD_REQUEST);
                }
                double km = routeKm(request.getJSONArray("route"));
                double cost = tariff(type, km) - discount(request.optString("promo_code"))
                        + request.optDouble("tips", 0) + request.optDouble("acceleration", 0);
                return new JSONObject().put("cost", Math.round(Math.max(0, cost)) + penaltyOwed).put("distance_km", km)
                        .put("penalty", penaltyOwed);
            }
            case "orders":
                return createOrder(request);
            case "road_events":
                if (!roadEventTypes.containsKey(request.optString("type"))) {
                    throw new Refusal(400, BAD_REQUEST);
                }
                JSONObject event = new JSONObject(request.toString()).put("id", nextRoadEventId++);
                roadEvents.put(event);
                return event;
            case "realtime/sessions": {
                String session = "session-" + (realtimeSessions.size() + 1);
                realtimeSessions.put(session, new HashMap<>(crewMoves));
                return new JSONObject().put("session", session);
            }
            default:
                break;
        }
        if (path.length == 3 && path[0].equals("chats") && path[2].equals("messages")) {
            long orderId = Long.parseLong(path[1].substring("chat-".length()));
            JSONArray chat = chats.get(orderId);
            if (chat == null) {
                throw new Refusal(404, ORDER_NOT_FOUND);
            }
            JSONObject message = new JSONObject().put("id", nextMessageId++).put("text", request.getString("text"))
                    .put("author", "client").put("read", true);
            chat.put(message);
            return message;
        }
        if (path.length >= 2 && path[0].equals("orders")) {
            JSONObject order = findAppOrder(path[1]);
            if (path.length == 2) {
                return updateOrder(order, request);
            }
            return orderAction(order, path[2], request);
        }
        return null;
    }

    private JSONObject client() throws JSONException {
        int specialTransportOrders = 0;
        for (JSONObject order : orders.values()) {
            if (Arrays.asList("new", "assigned", "in_progress").contains(order.optString("status"))) {
                specialTransportOrders++;
            }
        }
        return new JSONObject().put("phone", clientPhone != null ? clientPhone : JSONObject.NULL)
                .put("registered", registered).put("balance", balance).put("refill_available", refillAvailable)
                .put("unread_news", unreadNews).put("special_transport_orders", specialTransportOrders);
    }

    // ---------- Crews ----------

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double distanceKm(JSONObject crew, double lat, double lon) {
        return distanceKm(crew.optDouble("lat"), crew.optDouble("lon"), lat, lon);
    }

    /**
     * The crew with the minutes it needs to reach the point.
     */
    private static JSONObject crewNear(JSONObject crew, double lat, double lon) throws JSONException {
        return new JSONObject(crew.toString())
                .put("arrival_minutes", (int) Math.max(1, Math.ceil(distanceKm(crew, lat, lon) * MINUTES_PER_KM)));
    }

    /**
     * A crew is busy while an order that is not over has it.
     */
    private boolean isFree(int crewId) {
        for (JSONObject order : appOrders.values()) {
            if (order.optInt("crew_id", -1) == crewId && !OVER_STATES.contains(order.optString("state"))) {
                return false;
            }
        }
        return true;
    }

    private JSONArray freeCrews(double lat, double lon, String crewTypeId) throws JSONException {
        List<JSONObject> near = new ArrayList<>();
        for (JSONObject crew : crews.values()) {
            if ((crewTypeId == null || crewTypeId.equals(crew.getString("crew_type_id")))
                    && isFree(crew.getInt("id")) && distanceKm(crew, lat, lon) <= CREW_RADIUS_KM) {
                near.add(crewNear(crew, lat, lon));
            }
        }
        near.sort((a, b) -> Integer.compare(a.optInt("arrival_minutes"), b.optInt("arrival_minutes")));
        return new JSONArray(near);
    }

    private JSONArray movedCrews(String session) throws JSONException {
        Map<Integer, Integer> seen = realtimeSessions.get(session);
        if (seen == null) {
            return null;
        }
        JSONArray moved = new JSONArray();
        for (Map.Entry<Integer, Integer> entry : crewMoves.entrySet()) {
            if (!entry.getValue().equals(seen.get(entry.getKey()))) {
                moved.put(crews.get(entry.getKey()));
                seen.put(entry.getKey(), entry.getValue());
            }
        }
        return moved;
    }

    // ---------- Orders ----------

    private JSONObject findAppOrder(String id) throws Refusal {
        JSONObject order = appOrders.get(Long.parseLong(id));
        if (order == null) {
            throw new Refusal(404, ORDER_NOT_FOUND);
        }
        return order;
    }

    private static double routeKm(JSONArray route) throws JSONException {
        double km = 0;
        for (int i = 1; i < route.length(); i++) {
            JSONObject from = route.getJSONObject(i - 1);
            JSONObject to = route.getJSONObject(i);
            km += distanceKm(from.getDouble("lat"), from.getDouble("lon"), to.getDouble("lat"), to.getDouble("lon"));
        }
        return km;
    }

    private double tariff(JSONObject type, double km) {
        return (type.optDouble("base_cost") + type.optDouble("per_km") * km) * surge;
    }

    private double discount(String promoCode) {
        JSONObject promo = promoCodes.get(promoCode);
        return promo != null ? promo.optDouble("discount") : 0;
    }

    /**
     * The order's cost: the tariff for its route, less the promo code's discount, with the tips and
     * the acceleration, rounded.
     */
    private double cost(JSONObject order) throws JSONException {
        JSONObject type = crewTypes.get(order.getString("crew_type_id"));
        double cost = tariff(type, routeKm(order.getJSONArray("route"))) - discount(order.optString("promo_code"))
                + order.optDouble("tips", 0) + order.optDouble("acceleration", 0);
        return Math.round(Math.max(0, cost));
    }

    private boolean isPaymentAvailable(String method, double cost) {
        switch (method) {
            case "cash":
            case "gpay":
                return true;
            case "card":
                return !cardDeclined;
            case "balance":
                return balance > cost;
            default:
                return false;
        }
    }

    private int activeOrdersCount() {
        int count = 0;
        for (JSONObject order : appOrders.values()) {
            if (!OVER_STATES.contains(order.optString("state"))) {
                count++;
            }
        }
        return count;
    }

    private JSONArray activeOrders() throws JSONException {
        JSONArray active = new JSONArray();
        for (JSONObject order : appOrders.values()) {
            if (!OVER_STATES.contains(order.optString("state")) && !"unconfirmed".equals(order.optString("state"))) {
                active.put(new JSONObject().put("id", order.getLong("id")).put("state", order.getString("state")));
            }
        }
        return active;
    }

    /**
     * Decides on a new order, in this order: a blacklisted client, no route, an unknown crew type,
     * too many orders, the payment, the crew chosen (or any free crew near the pickup point, unless
     * it is a pre-order), and a raised cost to confirm; otherwise the order is created.
     */
    private JSONObject createOrder(JSONObject request) throws JSONException {
        JSONObject answer = new JSONObject();
        JSONArray route = request.optJSONArray("route");
        JSONObject type = crewTypes.get(request.optString("crew_type_id"));
        if (blacklisted) {
            return answer.put("status", "blacklisted").put("message", "The client is blacklisted");
        }
        if (route == null || route.length() == 0) {
            return answer.put("status", "invalid_order_data");
        }
        if (type == null) {
            return answer.put("status", "failed").put("message", "Unknown crew type");
        }
        if (activeOrdersCount() >= maxActiveOrders) {
            return answer.put("status", "rejected").put("message", "Too many orders at once");
        }
        String payment = request.optString("payment_method", "cash");
        JSONObject order = new JSONObject().put("route", route).put("crew_type_id", type.getString("id"))
                .put("payment", payment).put("options", request.optJSONArray("options"))
                .put("special_transport", request.opt("special_transport")).put("comment", request.opt("comment"))
                .put("promo_code", request.opt("promo_code")).put("tips", request.optDouble("tips", 0))
                .put("acceleration", request.optDouble("acceleration", 0))
                .put("pre_order", !request.isNull("pre_order_time"));
        double cost = cost(order);
        if ("card".equals(payment) && cardDeclined) {
            return answer.put("status", "payment_rejected").put("message", "The card is declined");
        }
        if ("gpay".equals(payment)) {
            JSONObject transaction = request.optJSONObject("gpay_transaction");
            if (transaction == null || !"held".equals(transaction.optString("state"))) {
                return answer.put("status", "payment_rejected").put("message", "Nothing is held with Google Pay");
            }
            order.put("held", transaction.optDouble("amount", cost));
        }
        if ("card".equals(payment)) {
            order.put("held", cost);
        }
        if ("balance".equals(payment) && balance <= 0) {
            return answer.put("status", "payment_required");
        }
        if ("balance".equals(payment) && balance < cost) {
            return answer.put("status", "insufficient_funds");
        }
        JSONObject pickup = route.getJSONObject(0);
        boolean anyFree = freeCrews(pickup.getDouble("lat"), pickup.getDouble("lon"), type.getString("id")).length() > 0;
        if (!request.isNull("crew_id")) {
            int crewId = request.getInt("crew_id");
            JSONObject crew = crews.get(crewId);
            if (crew == null || !isFree(crewId)
                    || distanceKm(crew, pickup.getDouble("lat"), pickup.getDouble("lon")) > CREW_RADIUS_KM) {
                return answer.put("status", "crews_busy");
            }
            order.put("crew_id", crewId);
        } else if (!anyFree && !order.getBoolean("pre_order")) {
            return answer.put("status", "no_crews");
        }
        long orderId = nextOrderId++;
        order.put("id", orderId).put("chat_id", "chat-" + orderId);
        appOrders.put(orderId, order);
        chats.put(orderId, new JSONArray());
        if (surge > 1) {
            order.put("state", "unconfirmed");
            return answer.put("status", "warning").put("order_id", orderId)
                    .put("warning_message", "Demand is high: the cost is raised " + surge + " times");
        }
        order.put("state", order.has("crew_id") ? "waiting_confirm" : "new");
        return answer.put("status", "created").put("order_id", orderId)
                .put("crew_available", order.has("crew_id") || anyFree);
    }

    /**
     * The order as the app reads it, with its crew where the crew is now.
     */
    private JSONObject orderJson(JSONObject order) throws JSONException {
        JSONObject json = new JSONObject(order.toString());
        if (!order.isNull("crew_id") && order.has("crew_id")) {
            JSONObject pickup = order.getJSONArray("route").getJSONObject(0);
            json.put("crew", crewNear(crews.get(order.getInt("crew_id")), pickup.getDouble("lat"), pickup.getDouble("lon")));
        }
        return json.put("cost", cost(order));
    }

    private JSONObject payment(JSONObject order) throws JSONException {
        String method = order.getString("payment");
        String state = order.getString("state");
        JSONObject payment = new JSONObject().put("state", "none");
        if ("card".equals(method) && cardDeclined) {
            order.put("payment", "cash");
            return payment.put("payment_type_changed", true);
        }
        if ("card".equals(method) && cardAuth != null) {
            payment.put("auth", cardAuth);
        }
        if (!"cash".equals(method) && order.has("held")) {
            boolean enough = order.getDouble("held") >= cost(order);
            payment.put("hold_successful", true).put("needs_confirmation", !enough).put("state", "held");
        }
        if ("finished".equals(state) && !"cash".equals(method)) {
            payment.put("state", "paid");
        }
        return payment;
    }

    /**
     * Changes the order as the client asks, unless it is over, its route is empty, its crew type is
     * unknown or the crew asked for is busy.
     */
    private JSONObject updateOrder(JSONObject order, JSONObject changes) throws JSONException {
        JSONObject answer = new JSONObject();
        String state = order.getString("state");
        if (OVER_STATES.contains(state)) {
            return answer.put("result", "error").put("message", "The order is over");
        }
        JSONArray route = changes.optJSONArray("route");
        if (route == null || route.length() == 0) {
            return answer.put("result", "error").put("message", "The route is empty");
        }
        String typeId = changes.isNull("crew_type_id") ? order.getString("crew_type_id") : changes.getString("crew_type_id");
        if (!crewTypes.containsKey(typeId)) {
            return answer.put("result", "error").put("message", "This crew type is not served");
        }
        if (!changes.isNull("crew_id") && !isFree(changes.getInt("crew_id"))) {
            return answer.put("result", "error").put("message", "The crew is busy");
        }
        order.put("route", route).put("crew_type_id", typeId)
                .put("options", changes.optJSONArray("options")).put("comment", changes.opt("comment"))
                .put("tips", changes.optDouble("tips", 0)).put("payment", changes.optString("payment_method", order.getString("payment")))
                .put("acceleration", order.optDouble("acceleration", 0) + changes.optDouble("acceleration", 0));
        if (!changes.isNull("crew_id") && SEARCH_STATES.contains(state)) {
            order.put("crew_id", changes.getInt("crew_id")).put("state", "waiting_confirm");
        }
        return answer.put("result", "ok").put("order", orderJson(order));
    }

    private Object orderAction(JSONObject order, String action, JSONObject request) throws JSONException, Refusal {
        String state = order.getString("state");
        switch (action) {
            case "confirm":
                if (OVER_STATES.contains(state)) {
                    throw new Refusal(409, ORDER_IS_OVER);
                }
                if ("unconfirmed".equals(state)) {
                    order.put("state", order.has("crew_id") ? "waiting_confirm" : "new");
                }
                return orderJson(order);
            case "cancel": {
                if (OVER_STATES.contains(state)) {
                    throw new Refusal(409, ORDER_IS_OVER);
                }
                double penalty = PENALTY_STATES.contains(state) ? CANCEL_PENALTY : 0;
                penaltyOwed += penalty;
                order.put("state", "canceled").put("cancel_message", "The order is cancelled by the client");
                return new JSONObject().put("order", orderJson(order)).put("penalty", penalty);
            }
            case "reject":
                if (OVER_STATES.contains(state)) {
                    throw new Refusal(409, ORDER_IS_OVER);
                }
                order.put("state", "rejected");
                return orderJson(order);
            case "close":
                if (!OVER_STATES.contains(state)) {
                    throw new Refusal(409, ORDER_IS_OVER);
                }
                order.put("state", "closed");
                return orderJson(order);
            case "rating":
                if (!"finished".equals(state) && !"calc_completed".equals(state)) {
                    throw new Refusal(409, ORDER_IS_OVER);
                }
                order.put("rating", request.getInt("rating")).put("rating_comment", request.opt("comment"));
                return new JSONObject();
            case "call":
                if (clientPhone == null || order.isNull("crew_id") || !order.has("crew_id")) {
                    throw new Refusal(409, NO_PHONE);
                }
                order.put("calls", order.optInt("calls") + 1);
                return new JSONObject().put("from", clientPhone).put("to", crews.get(order.getInt("crew_id")).getString("phone"));
            case "card_auth":
                if (cardAuth == null || !"amount".equals(cardAuth.getString("type"))
                        || Math.abs(request.getDouble("amount") - cardAuthAmount) >= 0.005) {
                    throw new Refusal(409, CARD_AUTH_REFUSED);
                }
                cardAuth.put("required", false);
                return payment(order);
            default:
                return null;
        }
    }
}
