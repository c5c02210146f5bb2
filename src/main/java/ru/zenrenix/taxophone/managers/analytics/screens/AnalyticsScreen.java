package ru.zenrenix.taxophone.managers.analytics.screens;

/**
 * The names screens are logged under.
 */
public final class AnalyticsScreen {

    public static final String SELECT_CREW = "select_crew";

    private AnalyticsScreen() {
    }
}
