package ru.zenrenix.taxophone.core.crews;

import android.location.Location;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.processors.BehaviorProcessor;
import ru.zenrenix.taxophone.core.orders.OrderManager;
import ru.zenrenix.taxophone.core.server.ServerApi;
import ru.zenrenix.taxophone.core.updates.UpdateManager;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;

/**
 * The free crews near the pickup point, or those that can take the current order, loaded from
 * the server and kept up to date on the update clock while updates are on; and whether a crew is
 * free to take the order.
 */
public class CrewsManager {

    private static CrewsManager instance;

    private final BehaviorProcessor<Boolean> updates = BehaviorProcessor.createDefault(true);
    private final List<Crew> crews = new CopyOnWriteArrayList<>();
    private volatile boolean loaded;
    private volatile boolean requesting;
    private volatile boolean searching;
    private volatile boolean crewChosen;

    public static synchronized CrewsManager getInstance() {
        if (instance == null) {
            instance = new CrewsManager();
        }
        return instance;
    }

    /**
     * The free crews near the order's pickup point (or the client's last location), of the crew
     * type asked for, nearest first; fetched again on each tick while updates are on.
     */
    public Flowable<List<Crew>> observeCrews() {
        return onTicks(() -> {
            Location point = OrderManager.getInstance().getDeparturePoint();
            if (point == null) {
                return null;
            }
            String crewTypeId = OrderManager.getInstance().getOrderRequest().getCrewTypeId();
            return ServerApi.getInstance().getCrews(point.getLatitude(), point.getLongitude(), crewTypeId);
        });
    }

    /**
     * The free crews that can take the current order, fetched again on each tick while updates are
     * on.
     */
    public Flowable<List<Crew>> observeOrderCrews() {
        return onTicks(() -> {
            long orderId = OrderManager.getInstance().getOrderId();
            return orderId != -1 ? ServerApi.getInstance().getOrderCrews(orderId) : null;
        });
    }

    private Flowable<List<Crew>> onTicks(Callable<JSONArray> request) {
        return updates.switchMap(on -> on ? UpdateManager.getInstance().ticks() : Flowable.<Long>empty())
                .onBackpressureDrop()
                .concatMapMaybe(tick -> Maybe.fromCallable(() -> {
                    requesting = true;
                    try {
                        JSONArray array = request.call();
                        return array != null ? keep(array) : null;
                    } finally {
                        requesting = false;
                    }
                }));
    }

    private List<Crew> keep(JSONArray array) {
        List<Crew> loadedCrews = parse(array);
        synchronized (crews) {
            crews.clear();
            crews.addAll(loadedCrews);
        }
        loaded = true;
        return getCrews();
    }

    private static List<Crew> parse(JSONArray array) {
        List<Crew> parsed = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            parsed.add(new Crew(array.optJSONObject(i)));
        }
        return parsed;
    }

    /**
     * Takes the crews that moved in place of their old copies.
     */
    public void applyUpdates(List<Crew> moved) {
        synchronized (crews) {
            for (Crew crew : moved) {
                int index = crews.indexOf(crew);
                if (index >= 0) {
                    crews.set(index, crew);
                }
            }
        }
    }

    /**
     * Whether the crew is free to take an order at the point.
     */
    public Single<Boolean> checkCrewAvailability(Crew crew, Location point) {
        return search(() -> ServerApi.getInstance()
                .getCrew(crew.getId(), point.getLatitude(), point.getLongitude())
                .optBoolean("available"));
    }

    /**
     * Whether any free crew of the type is near the point; the crews found are kept.
     */
    public Single<Boolean> checkCrewsAvailability(Location point, String crewTypeId) {
        return search(() -> !keep(ServerApi.getInstance()
                .getCrews(point.getLatitude(), point.getLongitude(), crewTypeId)).isEmpty());
    }

    /**
     * Whether any free crew can take the existing order; the crews found are kept.
     */
    public Single<Boolean> checkOrderCrewsAvailability(long orderId) {
        return search(() -> !keep(ServerApi.getInstance().getOrderCrews(orderId)).isEmpty());
    }

    private Single<Boolean> search(Callable<Boolean> check) {
        return Single.fromCallable(() -> {
            searching = true;
            try {
                return check.call();
            } finally {
                searching = false;
            }
        });
    }

    /**
     * The crews kept; the list may be changed by the caller.
     */
    public List<Crew> getCrews() {
        return crews;
    }

    public boolean hasCrews() {
        return !crews.isEmpty();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setCrewsLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * Whether the first crews are being fetched.
     */
    public boolean isCrewsLoading() {
        return requesting && !loaded;
    }

    /**
     * Whether the crews are being fetched again.
     */
    public boolean isCrewsUpdating() {
        return requesting && loaded;
    }

    /**
     * Whether a crew availability check is running.
     */
    public boolean isSearching() {
        return searching;
    }

    /**
     * Whether the client has chosen a crew on the list.
     */
    public boolean hasSelectedCrew() {
        return crewChosen;
    }

    public void setCrewChosen(boolean crewChosen) {
        this.crewChosen = crewChosen;
    }

    public boolean isAutoSearchEnabled() {
        return OrderManager.getInstance().getOrderSettings().isAutoSearchEnabled();
    }

    public boolean isOrdersListEnabled() {
        return OrderManager.getInstance().getOrderSettings().isOrdersListEnabled();
    }

    /**
     * Turns the periodic fetching on or off; turning it on fetches at once.
     */
    public void setUpdatesEnabled(boolean enabled) {
        updates.onNext(enabled);
    }

    public void clear() {
        crews.clear();
        loaded = false;
        crewChosen = false;
    }
}
