package ru.zenrenix.taxophone.core.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import ru.zenrenix.taxophone.core.logging.ErrorLogger;
import ru.zenrenix.taxophone.core.settings.SettingsManager;

/**
 * The device's location through the platform's location service, and the app's own tracking of
 * it: while tracking, each fix the platform gives is kept.
 */
public class LocationManager {

    private static final long MIN_TIME_MS = 5_000;
    private static final float MIN_DISTANCE_M = 10;
    private static final List<String> PROVIDERS = Arrays.asList(
            android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER);

    private static LocationManager instance;

    private volatile Location lastLocation;
    private volatile boolean tracking;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public static synchronized LocationManager getInstance() {
        if (instance == null) {
            instance = new LocationManager();
        }
        return instance;
    }

    private android.location.LocationManager platform() {
        return (android.location.LocationManager) SettingsManager.getInstance().getContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Whether the device can find its location: a satellite or network provider is on.
     */
    public boolean isEnabled() {
        android.location.LocationManager platform = platform();
        for (String provider : PROVIDERS) {
            if (platform.isProviderEnabled(provider)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasLocation() {
        return getLastLocation() != null;
    }

    /**
     * The newest location known: the last fix kept, or else the platform's last known one; null
     * when there is none.
     */
    public Location getLastLocation() {
        Location known = lastLocation;
        if (known != null) {
            return known;
        }
        android.location.LocationManager platform = platform();
        try {
            for (String provider : PROVIDERS) {
                Location location = platform.getLastKnownLocation(provider);
                if (location != null && (known == null || location.getTime() > known.getTime())) {
                    known = location;
                }
            }
        } catch (SecurityException e) {
            ErrorLogger.getInstance().log(e);
        }
        return known;
    }

    /**
     * Returns the last known location, or a location with no fix when none is known, and asks each
     * enabled provider for a fresh fix, which is kept when it comes.
     */
    public Location requestLocation() {
        Location known = getLastLocation();
        android.location.LocationManager platform = platform();
        try {
            for (String provider : PROVIDERS) {
                if (platform.isProviderEnabled(provider)) {
                    platform.requestSingleUpdate(provider, listener, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            ErrorLogger.getInstance().log(e);
        }
        return known != null ? known : new Location("");
    }

    public boolean isTracking() {
        return tracking;
    }

    public void startTracking() {
        android.location.LocationManager platform = platform();
        try {
            for (String provider : PROVIDERS) {
                if (platform.isProviderEnabled(provider)) {
                    platform.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, listener,
                            Looper.getMainLooper());
                }
            }
            tracking = true;
        } catch (SecurityException e) {
            ErrorLogger.getInstance().log(e);
        }
    }

    public void stopTracking() {
        platform().removeUpdates(listener);
        tracking = false;
    }
}
