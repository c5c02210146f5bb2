package ru.zenrenix.taxophone.core.logging;

import android.util.Log;

/**
 * Stands in for the error reporting service: errors are written to Logcat.
 */
public class ErrorLogger {

    private static final String TAG = "ErrorLogger";

    private static ErrorLogger instance;

    public static synchronized ErrorLogger getInstance() {
        if (instance == null) {
            instance = new ErrorLogger();
        }
        return instance;
    }

    public void log(Throwable error) {
        Log.e(TAG, String.valueOf(error.getMessage()), error);
    }

    public void logError(Throwable error) {
        log(error);
    }

    /**
     * Reports an error the user saw the effect of.
     */
    public void report(Throwable error) {
        log(error);
    }

    /**
     * Writes a debug line under the class's name.
     */
    public void logDebug(Class<?> source, String message) {
        Log.d(source.getSimpleName(), message);
    }
}
