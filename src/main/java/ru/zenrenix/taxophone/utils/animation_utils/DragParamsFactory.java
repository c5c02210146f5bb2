/*
 * Each call returns a new DragParams whose fields are all null.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

public final class DragParamsFactory {

    private DragParamsFactory() {
    }

    public static DragParams obtain() {
        return new DragParams();
    }
}
