package ru.zenrenix.taxophone.core.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stands in for the analytics service: screen views and events are written to Logcat. The events
 * of one order share an order session number, which starts anew when the order ends.
 */
public class AnalyticsManager {

    private static final String TAG = "Analytics";

    private static AnalyticsManager instance;

    private int orderSession = 1;

    public static synchronized AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    public void trackScreen(Context context, String screenName, Class<?> screenClass, Bundle eventData) {
        Log.i(TAG, screenName + " " + screenClass.getSimpleName() + " " + eventData);
    }

    /**
     * Logs the view of a screen named in AnalyticsScreen.
     */
    public void logScreenView(Context context, String screenName, Class<?> screenClass, Bundle eventData) {
        trackScreen(context, screenName, screenClass, eventData);
    }

    public synchronized void logEvent(String name, Bundle params) {
        Log.i(TAG, name + " order_session=" + orderSession + " " + params);
    }

    public void logCrewSelected() {
        logEvent("on_crew_selected", new Bundle());
    }

    /**
     * Logs the order's end and starts a new order session.
     */
    public void logOrderFinished() {
        logEvent("on_order_finished", new Bundle());
        resetOrderSession();
    }

    /**
     * Logs the order's cancellation and starts a new order session.
     */
    public void onOrderCancelled() {
        logEvent("on_order_cancelled", new Bundle());
        resetOrderSession();
    }

    public void logOrderCancelled() {
        onOrderCancelled();
    }

    public synchronized void resetOrderSession() {
        orderSession++;
    }
}
