package ru.zenrenix.taxophone.view.view.states;

/**
 * A tab of the available crews list.
 */
public enum ListTab {
    NEAREST
}
