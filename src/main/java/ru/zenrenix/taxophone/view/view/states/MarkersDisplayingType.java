/*
 * Choices for which set of markers the map draws, from a ripple animation to the driver's
 * location.
 */
package ru.zenrenix.taxophone.view.view.states;

/**
 * Which markers the map shows.
 */
public enum MarkersDisplayingType {
    RIPPLE_ANIMATION,
    DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS,
    ORDERED_CREW_AND_DEPARTURE_ADDRESS,
    ORDERED_CREW_AND_ARRIVAL_ADDRESS,
    ORDER_EDIT,
    CHAT,
    DRIVER_LOCATION
}
