package ru.zenrenix.taxophone.core.roadevents;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Completable;
import io.reactivex.Single;
import ru.zenrenix.taxophone.core.orders.OrderManager;
import ru.zenrenix.taxophone.core.roadevents.models.RoadEvent;
import ru.zenrenix.taxophone.core.server.ServerApi;
import ru.zenrenix.taxophone.view.view.model.MapPoint;

/**
 * The events on the road users report (accidents, jams, road works): their types, those reported
 * now, and the reports the client makes.
 */
public class RoadEventsManager {

    private static RoadEventsManager instance;

    private volatile List<String> roadEventTypes = Collections.emptyList();
    private volatile Map<String, String> typeNames = Collections.emptyMap();
    private volatile List<RoadEvent> roadEvents = Collections.emptyList();

    public static synchronized RoadEventsManager getInstance() {
        if (instance == null) {
            instance = new RoadEventsManager();
        }
        return instance;
    }

    /**
     * Fetches the event types and the events reported now.
     */
    public Completable loadRoadEvents() {
        return Completable.fromAction(() -> {
            JSONArray types = ServerApi.getInstance().getRoadEventTypes();
            List<String> loadedTypes = new ArrayList<>();
            Map<String, String> loadedNames = new HashMap<>();
            for (int i = 0; i < types.length(); i++) {
                JSONObject type = types.optJSONObject(i);
                loadedTypes.add(type.optString("id"));
                loadedNames.put(type.optString("id"), type.optString("name"));
            }
            JSONArray events = ServerApi.getInstance().getRoadEvents();
            List<RoadEvent> loadedEvents = new ArrayList<>();
            for (int i = 0; i < events.length(); i++) {
                loadedEvents.add(new RoadEvent(events.optJSONObject(i)));
            }
            roadEventTypes = Collections.unmodifiableList(loadedTypes);
            typeNames = loadedNames;
            roadEvents = Collections.unmodifiableList(loadedEvents);
        });
    }

    public List<String> getRoadEventTypes() {
        return roadEventTypes;
    }

    /**
     * The name the server gives a road event type, or its code for a type it does not serve.
     */
    public String getTypeName(String type) {
        return typeNames.getOrDefault(type, type);
    }

    public List<RoadEvent> getRoadEvents() {
        return roadEvents;
    }

    /**
     * Whether the server lets the client see and report road events.
     */
    public boolean isEnabled() {
        return OrderManager.getInstance().getOrderSettings().isRoadEventsEnabled();
    }

    /**
     * Reports an event of one of the types at the point; the event the server keeps is added to
     * the list.
     */
    public Single<RoadEvent> createRoadEvent(String type, String comment, MapPoint point) {
        return Single.fromCallable(() -> {
            JSONObject request = new JSONObject().put("type", type).put("comment", comment)
                    .put("lat", point.getLatitude()).put("lon", point.getLongitude());
            RoadEvent event = new RoadEvent(ServerApi.getInstance().createRoadEvent(request));
            List<RoadEvent> events = new ArrayList<>(roadEvents);
            events.add(event);
            roadEvents = Collections.unmodifiableList(events);
            return event;
        });
    }
}
