package ru.zenrenix.taxophone.view.view.special_transport_state;

/**
 * Told how a special transport order on the crew screen ends.
 */
public interface SpecialTransportStateListener {

    void onOrderClosed2();

    void onOrderFinished2();

    void onError();
}
