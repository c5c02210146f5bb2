package ru.zenrenix.taxophone.view.view.model;

/**
 * A marker the user tapped on the map. Crew markers carry the crew's id; other markers carry
 * negative ids of their own kind.
 */
public class MapMarker {

    private final Integer id;

    public MapMarker(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }
}
