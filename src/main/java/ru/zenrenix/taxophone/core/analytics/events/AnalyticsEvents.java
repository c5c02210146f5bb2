/*
 * Constant names of analytics events; the private constructor prevents instances.
 */
package ru.zenrenix.taxophone.core.analytics.events;

public final class AnalyticsEvents {

    public static final String BUNDLES_HISTORY = "bundles_history";

    private AnalyticsEvents() {
    }
}
