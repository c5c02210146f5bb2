package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.crews.CrewsManager;
import ru.zenrenix.taxophone.core.orders.OrderManager;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.view.view.states.ListTab;

/**
 * The panel of the available crews: the crews near the client, one button each, a tap on which
 * chooses it, and a line saying what the client can do: choose a car, see the chosen one, or
 * nothing while another order is active or no car is free near. The tabs of the list are the
 * screen's tab row.
 */
public class CrewsView extends LinearLayout {

    public interface Listener {

        void onCrewSelected(Crew crew);

        void onListTabSelected(ListTab tab);
    }

    private final LinearLayout crewsListView;
    private final TextView statusView;
    private Listener listener;
    private boolean expanded = true;
    private boolean activeOrder;
    private boolean selectionEnabled = true;
    private boolean selectionMode;

    public CrewsView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundResource(R.color.panel_background);
        inflate(context, R.layout.view_crews, this);
        crewsListView = findViewById(R.id.crews_list);
        statusView = findViewById(R.id.crews_status);
        statusView.setOnClickListener(v -> setExpanded(!expanded));
        refreshSelection();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        refreshSelection();
    }

    /**
     * Whether another order is active; a car cannot be chosen then.
     */
    public void setActiveOrder(boolean activeOrder) {
        this.activeOrder = activeOrder;
        refreshSelection();
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
        refreshSelection();
    }

    /**
     * Whether a car has been chosen and the panel shows it.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        refreshSelection();
    }

    /**
     * Lists the crews as they now stand, marks the chosen crew and says what the client can do
     * now.
     */
    public void refreshSelection() {
        crewsListView.removeAllViews();
        Crew selected = OrderManager.getInstance().getSelectedCrew();
        for (Crew crew : CrewsManager.getInstance().getCrews()) {
            Button button = new Button(getContext());
            button.setText(getContext().getString(R.string.crews_item, crew.getName(), crew.getCar(), crew.getArrivalMinutes()));
            button.setSelected(crew.equals(selected));
            button.setEnabled(!activeOrder && selectionEnabled);
            button.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onCrewSelected(crew);
                }
                refreshSelection();
            });
            crewsListView.addView(button);
        }
        if (activeOrder) {
            statusView.setText(R.string.crews_active_order);
        } else if (CrewsManager.getInstance().isLoaded() && crewsListView.getChildCount() == 0) {
            statusView.setText(R.string.crews_nearby_none);
        } else if (selectionMode || selected != null) {
            statusView.setText(R.string.crews_chosen);
        } else if (selectionEnabled) {
            statusView.setText(R.string.crews_choose);
        } else {
            statusView.setText(R.string.crews_nearby);
        }
    }
}
