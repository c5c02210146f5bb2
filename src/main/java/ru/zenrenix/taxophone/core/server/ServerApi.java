package ru.zenrenix.taxophone.core.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import io.reactivex.Single;
import ru.zenrenix.taxophone.core.server.models.BundleResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.history.HistoryBundle;

/**
 * Talks to the dispatch server over HTTP with JSON. The server's base URL is read from the
 * system property {@link #BASE_URL_PROPERTY} on every request.
 */
public class ServerApi {

    public static final String BASE_URL_PROPERTY = "taxophone.server_url";
    private static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080/";
    private static final int TIMEOUT_MS = 10_000;

    private static ServerApi instance;

    public static synchronized ServerApi getInstance() {
        if (instance == null) {
            instance = new ServerApi();
        }
        return instance;
    }

    public Single<BundleResponse> requestBundle(HistoryBundle bundle) {
        return Single.fromCallable(() -> new BundleResponse(getObject("bundles/" + bundle.getId())));
    }

    public JSONObject getObject(String path) throws IOException {
        try {
            return new JSONObject(get(path));
        } catch (JSONException e) {
            throw new IOException("Malformed answer to " + path, e);
        }
    }

    public JSONArray getArray(String path) throws IOException {
        try {
            return new JSONArray(get(path));
        } catch (JSONException e) {
            throw new IOException("Malformed answer to " + path, e);
        }
    }

    private String get(String path) throws IOException {
        URL url = new URL(System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL) + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + path);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            connection.disconnect();
        }
    }
}
