package ru.zenrenix.taxophone.view.view.states;

import androidx.annotation.StringRes;

import ru.zenrenix.taxophone.R;

/**
 * A tab of the available crews list, with its name.
 */
public enum ListTab {
    NEAREST(R.string.crews_tab_nearest);

    @StringRes
    public final int name;

    ListTab(@StringRes int name) {
        this.name = name;
    }
}
