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
}
