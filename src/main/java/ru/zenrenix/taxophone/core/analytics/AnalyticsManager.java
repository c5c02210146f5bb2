package ru.zenrenix.taxophone.core.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stands in for the analytics service: screen views are written to Logcat.
 */
public class AnalyticsManager {

    private static final String TAG = "Analytics";

    private static AnalyticsManager instance;

    public static synchronized AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    public void trackScreen(Context context, String screenName, Class<?> screenClass, Bundle eventData) {
        Log.i(TAG, screenName + " " + screenClass.getSimpleName() + " " + eventData);
    }
}
