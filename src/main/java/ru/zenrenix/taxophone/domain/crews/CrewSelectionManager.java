package ru.zenrenix.taxophone.domain.crews;

import android.content.Context;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.crews.CrewsManager;
import ru.zenrenix.taxophone.core.orders.OrderManager;
import ru.zenrenix.taxophone.core.settings.SettingsManager;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;

/**
 * Whether the client picks the crew themselves, and what they are told of the crews near them.
 */
public class CrewSelectionManager {

    private static CrewSelectionManager instance;

    public static synchronized CrewSelectionManager getInstance() {
        if (instance == null) {
            instance = new CrewSelectionManager();
        }
        return instance;
    }

    /**
     * Crew choice is on and there are crews to choose from.
     */
    public boolean isSelectionEnabled() {
        return OrderManager.getInstance().getOrderSettings().isCrewChoiceEnabled()
                && CrewsManager.getInstance().hasCrews();
    }

    /**
     * How many crews are near and how soon the nearest arrives.
     */
    public String getCrewsMessage() {
        Context context = SettingsManager.getInstance().getContext();
        List<Crew> crews = CrewsManager.getInstance().getCrews();
        if (crews.isEmpty()) {
            return context.getString(R.string.crews_nearby_none);
        }
        int nearest = Integer.MAX_VALUE;
        for (Crew crew : crews) {
            nearest = Math.min(nearest, crew.getArrivalMinutes());
        }
        return context.getString(R.string.crews_nearby_message, crews.size(), nearest);
    }
}
