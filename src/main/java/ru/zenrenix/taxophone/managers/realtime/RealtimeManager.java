package ru.zenrenix.taxophone.managers.realtime;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.core.crews.CrewsManager;
import ru.zenrenix.taxophone.core.orders.OrderManager;
import ru.zenrenix.taxophone.core.server.ServerApi;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;

/**
 * Live crew positions, where the server offers them: a session opened on the server gives, every
 * second, the crews that moved since the last time, which replace their old copies in
 * CrewsManager.
 */
public class RealtimeManager {

    private static final long PERIOD_MS = 1_000;

    /**
     * The client's session with the server's live positions.
     */
    public static class RealtimeClient {

        private volatile String session;

        /**
         * Opens the session unless it is open.
         */
        public Completable connect() {
            return Completable.fromAction(() -> {
                if (session == null) {
                    session = ServerApi.getInstance().openRealtimeSession().getString("session");
                }
            });
        }

        public String getSession() {
            return session;
        }
    }

    private static RealtimeManager instance;

    private final RealtimeClient client = new RealtimeClient();

    public static synchronized RealtimeManager getInstance() {
        if (instance == null) {
            instance = new RealtimeManager();
        }
        return instance;
    }

    public RealtimeClient getClient() {
        return client;
    }

    public boolean isAvailable() {
        return OrderManager.getInstance().getOrderSettings().isRealtimeEnabled();
    }

    /**
     * Emits the crews that moved, each second, once the client is connected.
     */
    public Flowable<List<Crew>> observeUpdates() {
        return Flowable.interval(0, PERIOD_MS, TimeUnit.MILLISECONDS, Schedulers.io())
                .onBackpressureDrop()
                .concatMapSingle(tick -> Single.fromCallable(() -> {
                    String session = client.getSession();
                    if (session == null) {
                        throw new IllegalStateException("The realtime client is not connected");
                    }
                    JSONArray array = ServerApi.getInstance().getRealtimeCrews(session);
                    List<Crew> moved = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        moved.add(new Crew(array.optJSONObject(i)));
                    }
                    CrewsManager.getInstance().applyUpdates(moved);
                    return moved;
                }))
                .filter(moved -> !moved.isEmpty());
    }
}
