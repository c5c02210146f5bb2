package ru.zenrenix.taxophone.core.map;

/**
 * Whether the map is locked: while the map view moves its camera or runs a marker animation, the
 * panels over it wait before they change.
 */
public class MapManager {

    private static MapManager instance;

    private volatile boolean locked;

    public static synchronized MapManager getInstance() {
        if (instance == null) {
            instance = new MapManager();
        }
        return instance;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
