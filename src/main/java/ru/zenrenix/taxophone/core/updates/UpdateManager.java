package ru.zenrenix.taxophone.core.updates;

import java.util.concurrent.TimeUnit;

import io.reactivex.Flowable;
import io.reactivex.processors.BehaviorProcessor;
import io.reactivex.schedulers.Schedulers;

/**
 * The clock of the app's periodic updates from the server: it ticks every few seconds, and at
 * once when it is restarted.
 */
public class UpdateManager {

    private static final long PERIOD_SECONDS = 5;

    private static UpdateManager instance;

    private final BehaviorProcessor<Long> restarts = BehaviorProcessor.createDefault(0L);

    public static synchronized UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    /**
     * Ticks while subscribed; a restart ticks at once and counts the period from there.
     */
    public Flowable<Long> ticks() {
        return restarts.switchMap(restart ->
                Flowable.interval(0, PERIOD_SECONDS, TimeUnit.SECONDS, Schedulers.io()))
                .onBackpressureDrop();
    }

    public void restart() {
        restarts.onNext(System.nanoTime());
    }
}
