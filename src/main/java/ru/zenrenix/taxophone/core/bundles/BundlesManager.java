/*
 * Keeps the client's history bundles in a process-wide singleton. refreshBundles fetches them from
 * bundles/history and stores the list, loadHistory emits whatever was stored, and loadOrders
 * fetches one bundle's orders without storing them. Each fetch runs inside Single.fromCallable, so
 * nothing reaches the server until subscription, and then on the subscriber's thread. The current
 * bundle and order are volatile slots that callers set, and clear empties all three.
 */
package ru.zenrenix.taxophone.core.bundles;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import ru.zenrenix.taxophone.core.server.ServerApi;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.history.HistoryBundle;

/**
 * Holds the client's history bundles and the bundle and order that are open.
 */
public class BundlesManager {

    private static BundlesManager instance;

    private volatile List<HistoryBundle> bundles;
    private volatile HistoryBundle currentBundle;
    private volatile SpecialTransportOrder currentOrder;

    public static synchronized BundlesManager getInstance() {
        if (instance == null) {
            instance = new BundlesManager();
        }
        return instance;
    }

    /**
     * Fetches the history bundles from the server and holds them.
     */
    public Single<List<HistoryBundle>> refreshBundles() {
        return Single.fromCallable(() -> {
            JSONArray array = ServerApi.getInstance().getArray("bundles/history");
            List<HistoryBundle> loaded = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                loaded.add(new HistoryBundle(array.getJSONObject(i)));
            }
            // The list is stored only after every element has parsed; a JSONException from
            // getJSONObject fails the Single and leaves the previous list in place.
            bundles = loaded;
            return loaded;
        });
    }

    /**
     * Emits the history bundles held since the last refresh.
     */
    public Single<List<HistoryBundle>> loadHistory() {
        // Before any refresh, or after clear, the held list is null, and RxJava 2's fromCallable
        // then signals a NullPointerException instead of emitting.
        return Single.fromCallable(() -> getBundles());
    }

    public Single<List<SpecialTransportOrder>> loadOrders(long bundleId) {
        return Single.fromCallable(() -> {
            // The id goes into the path, so 42 gives bundles/42/orders.
            JSONArray array = ServerApi.getInstance().getArray("bundles/" + bundleId + "/orders");
            List<SpecialTransportOrder> orders = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                orders.add(new SpecialTransportOrder(array.getJSONObject(i)));
            }
            return orders;
        });
    }

    public List<HistoryBundle> getBundles() {
        return bundles;
    }

    public SpecialTransportOrder getCurrentOrder() {
        return currentOrder;
    }

    public void setCurrentOrder(SpecialTransportOrder order) {
        currentOrder = order;
    }

    public void setCurrentBundle(HistoryBundle bundle) {
        currentBundle = bundle;
    }

    public void clear() {
        bundles = null;
        currentBundle = null;
        currentOrder = null;
    }
}
