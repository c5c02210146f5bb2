package ru.zenrenix.taxophone.view.view.states;

/**
 * What the order content shows: the auto search, the list of available crews, or a created order
 * being updated.
 */
public enum OrderState {
    ORDER_AUTO_SEARCH,
    SELECTING_AVAILABLE_CREW,
    UPDATING_CREATED_ORDER_STATE
}
