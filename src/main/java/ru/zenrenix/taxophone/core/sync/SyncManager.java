package ru.zenrenix.taxophone.core.sync;

import org.json.JSONObject;

import java.util.Arrays;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.core.billing.BillingManager;
import ru.zenrenix.taxophone.core.billing.models.BalanceInfo;
import ru.zenrenix.taxophone.core.contacts.ContactsManager;
import ru.zenrenix.taxophone.core.crew_types.CrewTypesManager;
import ru.zenrenix.taxophone.core.logging.ErrorLogger;
import ru.zenrenix.taxophone.core.news.NewsManager;
import ru.zenrenix.taxophone.core.orders.OrderManager;
import ru.zenrenix.taxophone.core.profile.ProfileManager;
import ru.zenrenix.taxophone.core.profile.models.Profile;
import ru.zenrenix.taxophone.core.roadevents.RoadEventsManager;
import ru.zenrenix.taxophone.core.server.ServerApi;
import ru.zenrenix.taxophone.core.special_transport.SpecialTransportManager;

/**
 * Brings what the app shows besides the order from the server: the client's profile, balance and
 * counters, their settings, the contacts, the crew types and the road events.
 */
public class SyncManager {

    private static SyncManager instance;

    public static synchronized SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    /**
     * Starts the sync in the background; the Completable returned ends with it (a part that fails
     * leaves the others done and is logged).
     */
    public Completable startSync() {
        Completable sync = Completable.mergeDelayError(Arrays.asList(
                Completable.fromAction(this::loadClient),
                OrderManager.getInstance().loadOrderSettings(),
                ContactsManager.getInstance().loadContacts(),
                CrewTypesManager.getInstance().loadCrewTypes().ignoreElement(),
                RoadEventsManager.getInstance().loadRoadEvents()))
                .subscribeOn(Schedulers.io())
                .cache();
        sync.subscribe(() -> {
        }, ErrorLogger.getInstance()::log);
        return sync;
    }

    private void loadClient() throws Exception {
        JSONObject client = ServerApi.getInstance().getClient();
        ProfileManager.getInstance().setProfile(new Profile(client));
        BillingManager.getInstance().setBalanceInfo(new BalanceInfo(client));
        NewsManager.getInstance().setUnreadNews(client.optInt("unread_news"));
        SpecialTransportManager.getInstance().setOrdersCount(client.optInt("special_transport_orders"));
    }
}
