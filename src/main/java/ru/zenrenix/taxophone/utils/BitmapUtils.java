package ru.zenrenix.taxophone.utils;

import android.app.Application;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Loads the app's drawables where no context is at hand, from the application's resources.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    public static Drawable getDrawable(@DrawableRes int drawable) {
        return ContextCompat.getDrawable(getApplication(), drawable);
    }

    /**
     * The drawable tinted with the colour, on its own copy, so other users of the drawable keep
     * their colour.
     */
    public static Drawable getTintedDrawable(@DrawableRes int drawable, @ColorRes int color) {
        Drawable tinted = DrawableCompat.wrap(getDrawable(drawable).mutate());
        DrawableCompat.setTint(tinted, ContextCompat.getColor(getApplication(), color));
        return tinted;
    }

    /**
     * The running application, as the process's activity thread holds it.
     */
    private static Application getApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication")
                    .invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
