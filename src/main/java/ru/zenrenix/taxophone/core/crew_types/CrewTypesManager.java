package ru.zenrenix.taxophone.core.crew_types;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.Single;
import ru.zenrenix.taxophone.core.orders.OrderManager;
import ru.zenrenix.taxophone.core.server.ServerApi;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * The kinds of car the server offers, loaded once and again when marked for reload, and the one
 * the client's order asks for (kept in the order draft).
 */
public class CrewTypesManager {

    private static CrewTypesManager instance;

    private volatile List<CrewType> crewTypes = Collections.emptyList();
    private volatile boolean needsReload = true;

    public static synchronized CrewTypesManager getInstance() {
        if (instance == null) {
            instance = new CrewTypesManager();
        }
        return instance;
    }

    /**
     * Emits the crew types, fetched from the server when they are marked for reload. The selected
     * type is replaced by its loaded copy; with none selected (or none loaded), the first type is.
     */
    public Single<List<CrewType>> loadCrewTypes() {
        return Single.fromCallable(() -> {
            if (needsReload) {
                JSONArray array = ServerApi.getInstance().getCrewTypes();
                List<CrewType> loaded = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    loaded.add(new CrewType(array.optJSONObject(i)));
                }
                crewTypes = Collections.unmodifiableList(loaded);
                needsReload = false;
            }
            CrewType selected = getSelectedCrewType();
            CrewType loadedCopy = selected != null ? findCrewType(selected.getId()) : null;
            if (loadedCopy == null && !crewTypes.isEmpty()) {
                loadedCopy = crewTypes.get(0);
            }
            if (loadedCopy != null && loadedCopy != selected) {
                setSelectedCrewType(loadedCopy);
            }
            return crewTypes;
        });
    }

    public List<CrewType> getCrewTypes() {
        return crewTypes;
    }

    /**
     * The loaded crew type with this id, or null.
     */
    public CrewType findCrewType(String id) {
        for (CrewType type : crewTypes) {
            if (type.getId().equals(id)) {
                return type;
            }
        }
        return null;
    }

    public CrewType getSelectedCrewType() {
        return OrderManager.getInstance().getOrderDraft().getCrewType();
    }

    public void setSelectedCrewType(CrewType type) {
        OrderManager.getInstance().getOrderDraft().setCrewType(type);
    }

    /**
     * Whether the next load fetches the crew types again.
     */
    public void setNeedsReload(boolean needsReload) {
        this.needsReload = needsReload;
    }
}
