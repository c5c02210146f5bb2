package ru.zenrenix.taxophone.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the dispatch server, which can't be had here: an HTTP server on the loopback
 * address that keeps everything in memory and answers the calls the app makes from what it holds.
 * A test seeds it with the history bundles, their orders and each order's track.
 */
public class DispatchServerStub {

    private final HttpServer server;
    private final Map<Long, JSONObject> bundles = new LinkedHashMap<>();
    private final Map<Long, List<Long>> bundleOrders = new LinkedHashMap<>();
    private final Map<Long, JSONObject> orders = new LinkedHashMap<>();
    private final Map<Long, JSONArray> tracks = new LinkedHashMap<>();
    private volatile boolean failing;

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

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        Object answer;
        try {
            answer = failing || !"GET".equals(exchange.getRequestMethod()) ? null : answer(path);
        } catch (JSONException | NumberFormatException e) {
            answer = null;
        }
        int code = failing ? 500 : answer == null ? 404 : 200;
        byte[] body = (answer == null ? "{}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized Object answer(String[] path) throws JSONException {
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
        return null;
    }
}
