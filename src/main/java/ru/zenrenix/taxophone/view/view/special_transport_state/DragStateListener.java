/*
 * Callbacks for when a drag starts and when it ends collapsed or expanded.
 */
package ru.zenrenix.taxophone.view.view.special_transport_state;

public interface DragStateListener {

    void onDragStarted();

    void onCollapsed();

    void onExpanded();
}
