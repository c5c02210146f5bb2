/*
 * Each endpoint method builds a path relative to the base URL and passes it to getObject, getArray
 * or postObject. These share one request routine and turn an answer that does not parse as the
 * expected JSON into an IOException naming the path. request opens a fresh connection for each
 * call and treats any status but 200 as a failure. requestBundle is the only method that waits for
 * subscription through a Single; the others block the calling thread until the answer arrives or
 * fails. The class keeps no state besides its lazily created singleton.
 */
package ru.zenrenix.taxophone.core.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import io.reactivex.Single;
import ru.zenrenix.taxophone.core.server.models.BundleResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.history.HistoryBundle;

/**
 * Talks to the dispatch server over HTTP with JSON. The server's base URL is read from the
 * system property {@link #BASE_URL_PROPERTY} on every request. A refused request fails with an
 * IOException whose message is the server's numeric error code (the answer's "code"), or the HTTP
 * status when the answer has none.
 */
public class ServerApi {

    public static final String BASE_URL_PROPERTY = "taxophone.server_url";
    /**
     * Used when the property is not set. The path is appended to the base with no separator, so a
     * base given through the property has to end with a slash, as this one does.
     */
    private static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080/";
    /**
     * Applied separately to connecting and to each read, so a slowly streamed answer can take
     * longer than this in total.
     */
    private static final int TIMEOUT_MS = 10_000;

    private static ServerApi instance;

    /**
     * Synchronized so that threads calling it at the same moment still get one instance.
     */
    public static synchronized ServerApi getInstance() {
        if (instance == null) {
            instance = new ServerApi();
        }
        return instance;
    }

    public Single<BundleResponse> requestBundle(HistoryBundle bundle) {
        // The request is made on subscription, not when this method is called, and its IOException
        // reaches the subscriber as an error.
        return Single.fromCallable(() -> new BundleResponse(getObject("bundles/" + bundle.getId())));
    }

    /**
     * The client's settings: which features the server offers them.
     */
    public JSONObject getClientSettings() throws IOException {
        return getObject("settings");
    }

    /**
     * The client's profile, balance and counters.
     */
    public JSONObject getClient() throws IOException {
        return getObject("client");
    }

    public JSONObject getContacts() throws IOException {
        return getObject("contacts");
    }

    public JSONArray getCrewTypes() throws IOException {
        return getArray("crew_types");
    }

    public JSONArray getRoadEventTypes() throws IOException {
        return getArray("road_events/types");
    }

    public JSONArray getRoadEvents() throws IOException {
        return getArray("road_events");
    }

    public JSONObject createRoadEvent(JSONObject event) throws IOException {
        return postObject("road_events", event);
    }

    /**
     * The free crews near a point, nearest first; a null crew type asks for every type.
     */
    public JSONArray getCrews(double lat, double lon, String crewTypeId) throws IOException {
        // The coordinates are joined as Java prints doubles, and only the crew type is
        // URL-encoded; lat 55.75 and lon 37.61 with no type give "crews?lat=55.75&lon=37.61".
        return getArray("crews?lat=" + lat + "&lon=" + lon
                + (crewTypeId != null ? "&crew_type_id=" + encode(crewTypeId) : ""));
    }

    /**
     * One crew, with whether it is free to take an order at the point.
     */
    public JSONObject getCrew(int crewId, double lat, double lon) throws IOException {
        return getObject("crews/" + crewId + "?lat=" + lat + "&lon=" + lon);
    }

    /**
     * The free crews that can take an existing order.
     */
    public JSONArray getOrderCrews(long orderId) throws IOException {
        return getArray("orders/" + orderId + "/crews");
    }

    public JSONObject calculatePreliminaryCost(JSONObject request) throws IOException {
        return postObject("orders/preliminary", request);
    }

    public JSONObject createOrder(JSONObject request) throws IOException {
        return postObject("orders", request);
    }

    public JSONArray getActiveOrders() throws IOException {
        return getArray("orders/active");
    }

    public JSONObject getOrder(long orderId) throws IOException {
        return getObject("orders/" + orderId);
    }

    public JSONObject updateOrder(long orderId, JSONObject changes) throws IOException {
        return postObject("orders/" + orderId, changes);
    }

    public JSONObject confirmOrder(long orderId) throws IOException {
        // An empty JSON object is sent so that the action goes out as a POST with a body, like the
        // other POST calls.
        return postObject("orders/" + orderId + "/confirm", new JSONObject());
    }

    public JSONObject cancelOrder(long orderId) throws IOException {
        return postObject("orders/" + orderId + "/cancel", new JSONObject());
    }

    public JSONObject rejectOrder(long orderId) throws IOException {
        return postObject("orders/" + orderId + "/reject", new JSONObject());
    }

    public JSONObject closeOrder(long orderId) throws IOException {
        return postObject("orders/" + orderId + "/close", new JSONObject());
    }

    public JSONObject rateOrder(long orderId, JSONObject rating) throws IOException {
        return postObject("orders/" + orderId + "/rating", rating);
    }

    /**
     * Asks the server to connect the client and the driver by phone.
     */
    public JSONObject requestCall(long orderId) throws IOException {
        return postObject("orders/" + orderId + "/call", new JSONObject());
    }

    public JSONArray getChatMessages(long orderId) throws IOException {
        return getArray("orders/" + orderId + "/chat");
    }

    public JSONObject sendChatMessage(String chatId, JSONObject message) throws IOException {
        return postObject("chats/" + encode(chatId) + "/messages", message);
    }

    public JSONObject getPayment(long orderId) throws IOException {
        return getObject("orders/" + orderId + "/payment");
    }

    /**
     * Confirms the order's card by the amount the bank held on it; a wrong amount is refused.
     */
    public JSONObject confirmCardAuth(long orderId, JSONObject amount) throws IOException {
        return postObject("orders/" + orderId + "/card_auth", amount);
    }

    public JSONObject getOrderCost(long orderId) throws IOException {
        return getObject("orders/" + orderId + "/cost");
    }

    /**
     * Whether a payment method can be used by the client now for an order of the cost.
     */
    public JSONObject getPaymentMethod(String method, double cost) throws IOException {
        // The cost is printed as a double, so a cost of 350 goes out as "?cost=350.0".
        return getObject("payment/methods/" + encode(method) + "?cost=" + cost);
    }

    public JSONObject getPromoCode(String code) throws IOException {
        return getObject("promo/" + encode(code));
    }

    public JSONObject openRealtimeSession() throws IOException {
        return postObject("realtime/sessions", new JSONObject());
    }

    /**
     * The crews that moved since the session's previous call.
     */
    public JSONArray getRealtimeCrews(String session) throws IOException {
        return getArray("realtime/sessions/" + encode(session));
    }

    public JSONObject getObject(String path) throws IOException {
        try {
            // An answer that is an array, or not JSON at all, ends as an IOException, so callers
            // handle a single exception type.
            return new JSONObject(request("GET", path, null));
        } catch (JSONException e) {
            throw new IOException("Malformed answer to " + path, e);
        }
    }

    public JSONArray getArray(String path) throws IOException {
        try {
            return new JSONArray(request("GET", path, null));
        } catch (JSONException e) {
            throw new IOException("Malformed answer to " + path, e);
        }
    }

    public JSONObject postObject(String path, JSONObject body) throws IOException {
        try {
            return new JSONObject(request("POST", path, body.toString()));
        } catch (JSONException e) {
            throw new IOException("Malformed answer to " + path, e);
        }
    }

    private static String encode(String value) throws IOException {
        // Form encoding, so a space becomes "+". The overload taking a charset name declares
        // UnsupportedEncodingException, which is an IOException.
        return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
    }

    private String request(String method, String path, String body) throws IOException {
        // The property is read again for every request, so changing it redirects the next call
        // without restarting anything.
        URL url = new URL(System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL) + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestMethod(method);
        try {
            // Only POST passes a body; a GET never opens the output stream.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // This call sends the request if it has not gone yet. Any status other than 200, 201
            // or 204 included, is treated as a refusal.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                InputStream error = connection.getErrorStream();
                // The error stream is null when the server sent no body. The empty answer then
                // makes errorCode fall back to the HTTP status.
                String answer = error != null ? read(error) : "";
                throw new IOException(errorCode(answer, code));
            }
            try (InputStream in = connection.getInputStream()) {
                return read(in);
            }
        } finally {
            // Runs on success, on a refusal and on an I/O failure alike, so no connection is left
            // open.
            connection.disconnect();
        }
    }

    /**
     * An answer of {"code":42} with HTTP 400 gives "42". An answer with no "code", or one that is
     * not JSON, such as an HTML page served with 502, gives "502".
     */
    private static String errorCode(String answer, int httpCode) {
        try {
            return String.valueOf(new JSONObject(answer).getInt("code"));
        } catch (JSONException e) {
            return String.valueOf(httpCode);
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The body is decoded only once all bytes are in, so a UTF-8 character split across
            // two 8192-byte reads still decodes correctly.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
