package ru.zenrenix.taxophone.view.activities.modes;

/**
 * How the crew selection screen was opened: to follow an existing order, to create a new order
 * from the list of crews, or to create an order that searches for a crew by itself.
 */
public enum OrderMode {
    RESTORING_EXISTING_ORDER,
    CREATING_NEW_ORDER,
    CREATING_AUTO_SEARCH_ORDER
}
