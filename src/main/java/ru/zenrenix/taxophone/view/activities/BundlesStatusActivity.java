package ru.zenrenix.taxophone.view.activities;

import androidx.annotation.Keep;

import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

public class BundlesStatusActivity extends BaseActivity {

    /**
     * The state of the bottom panel of a bundle: NONE while collapsed, STATE while the bundle
     * state is expanded, ATTRS while the order attributes are shown.
     */
    @Keep
    public enum DisplayMode {
        NONE,
        STATE,
        ATTRS
    }
}
