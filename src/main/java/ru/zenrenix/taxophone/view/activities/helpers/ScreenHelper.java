package ru.zenrenix.taxophone.view.activities.helpers;

/**
 * A helper a screen keeps for its window and layout.
 */
public class ScreenHelper {
}
