package ru.zenrenix.taxophone.view.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.core.settings.SettingsManager;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;

/**
 * A menu screen over a map: it tells its subclass when the network goes and comes back, asks
 * Android's location service for the current location, shows the keyboard and places views in
 * its containers.
 */
public abstract class BaseMapActivity extends MenuActivity {

    /**
     * Receives the current location, or null when none can be had.
     */
    public interface LocationCallback {
        void onLocation(Location location);
    }

    private static final int LOCATION_PERMISSION_REQUEST = 701;

    private final List<LocationListener> locationListeners = new ArrayList<>();
    private LocationCallback pendingLocationCallback;
    private boolean internetUnavailable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsManager.init(getApplicationContext());
    }

    /**
     * Reports the network's state changes to onInternetUnavailable and onNetworkAvailable until
     * stopNetworkMonitoring; a network missing at the start is reported at once.
     */
    protected void startNetworkMonitoring() {
        registerConnectionListener();
        if (getSystemService(ConnectivityManager.class).getActiveNetwork() == null) {
            onConnectionLost();
        }
    }

    protected void stopNetworkMonitoring() {
        unregisterConnectionListener();
    }

    @Override
    protected void onConnectionLost() {
        if (!internetUnavailable) {
            internetUnavailable = true;
            onInternetUnavailable();
        }
    }

    @Override
    protected void onConnectionRestored() {
        if (internetUnavailable) {
            internetUnavailable = false;
            onNetworkAvailable();
        }
    }

    protected void onInternetUnavailable() {
    }

    protected void onNetworkAvailable() {
    }

    /**
     * Asks for one fresh location fix from the GPS, or else the network, provider. Without the
     * location permission it is asked for when askPermission is set, and the request goes on once
     * granted; otherwise, and with no provider enabled, the callback gets null.
     */
    protected void requestCurrentLocation(LocationCallback callback, boolean askPermission) {
        if (hasLocationPermission()) {
            requestLocationFix(callback);
        } else if (askPermission) {
            pendingLocationCallback = callback;
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, LOCATION_PERMISSION_REQUEST);
        } else {
            callback.onLocation(null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST && pendingLocationCallback != null) {
            LocationCallback callback = pendingLocationCallback;
            pendingLocationCallback = null;
            if (hasLocationPermission()) {
                requestLocationFix(callback);
            } else {
                callback.onLocation(null);
            }
        }
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressWarnings("MissingPermission")
    private void requestLocationFix(LocationCallback callback) {
        LocationManager manager = getSystemService(LocationManager.class);
        String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                : manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
        if (provider == null) {
            callback.onLocation(null);
            return;
        }
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                manager.removeUpdates(this);
                locationListeners.remove(this);
                callback.onLocation(location);
            }

            // Declared for the Android versions where these methods have no default.
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(@NonNull String provider) {
            }

            @Override
            public void onProviderDisabled(@NonNull String provider) {
            }
        };
        locationListeners.add(listener);
        manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
    }

    @Override
    protected void onDestroy() {
        LocationManager manager = getSystemService(LocationManager.class);
        for (LocationListener listener : locationListeners) {
            manager.removeUpdates(listener);
        }
        locationListeners.clear();
        super.onDestroy();
    }

    protected void showKeyboard(View view) {
        view.requestFocus();
        getSystemService(InputMethodManager.class).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    // Placing views: each "add" or "attach" moves the view from its parent to the end of the
    // container, and each "replace" leaves the view alone in the container.

    protected void addChildView(@IdRes int containerId, View view) {
        addToContainer(findViewById(containerId), view);
    }

    protected void addViewToContainer(@IdRes int containerId, View view) {
        addToContainer(findViewById(containerId), view);
    }

    protected void addViewToLayout(ViewGroup layout, View view) {
        addToContainer(layout, view);
    }

    protected void attachView(ViewGroup container, View view) {
        addToContainer(container, view);
    }

    protected void attachToContainer(ViewGroup container, View view) {
        addToContainer(container, view);
    }

    protected void attachPanel(ViewGroup container, View view) {
        addToContainer(container, view);
    }

    protected void replaceContainerContent(@IdRes int containerId, View view) {
        replaceContainerContent(findViewById(containerId), view);
    }

    protected void replaceViewInContainer(@IdRes int containerId, View view) {
        replaceContainerContent(findViewById(containerId), view);
    }

    protected void replaceViewInLayout(ViewGroup layout, View view) {
        replaceContainerContent(layout, view);
    }

    protected void replaceContent(ViewGroup container, View view) {
        replaceContainerContent(container, view);
    }

    /**
     * Removes the view when it is a child of the container.
     */
    protected void removeChildView(ViewGroup container, View view) {
        if (view.getParent() == container) {
            container.removeView(view);
        }
    }
}
