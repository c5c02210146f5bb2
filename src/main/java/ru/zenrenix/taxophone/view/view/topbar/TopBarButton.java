/*
 * Top bar buttons reported to listeners; BACK is the only one.
 */
package ru.zenrenix.taxophone.view.view.topbar;

public enum TopBarButton {
    BACK
}
