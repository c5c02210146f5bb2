package ru.zenrenix.taxophone.view.view.states;

/**
 * The state the order content panel is in, or is animating to.
 */
public enum AnimatingState {
    COLLAPSED,
    EXPANDED,
    MAXIMIZED,
    SELECTION,
    STATUS
}
