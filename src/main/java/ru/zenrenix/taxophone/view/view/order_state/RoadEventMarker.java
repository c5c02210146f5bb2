package ru.zenrenix.taxophone.view.view.order_state;

/**
 * A road event's marker on the map; -1 when the marker has no road event.
 */
public class RoadEventMarker {

    private final long roadEventId;

    public RoadEventMarker(long roadEventId) {
        this.roadEventId = roadEventId;
    }

    public long getRoadEventId() {
        return roadEventId;
    }
}
