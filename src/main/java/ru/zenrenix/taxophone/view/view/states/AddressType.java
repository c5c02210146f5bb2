package ru.zenrenix.taxophone.view.view.states;

/**
 * An address of the order's route: where the trip starts or where it goes.
 */
public enum AddressType {
    DEPARTURE,
    ARRIVAL
}
