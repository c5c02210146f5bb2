/*
 * Shared base for the app's screens. Its container helpers move a view into a container and detach
 * it from any earlier parent first. A default-network listener passes losses and returns of the
 * network to overridable hooks on the main thread. A lazily built banner is laid over the content
 * while the connection is missing. At most one network callback is registered at a time, and
 * hideNoConnection expects the banner to be attached.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Non-null only between registerConnectionListener and unregisterConnectionListener; the same
     * object must be passed back to unregister it.
     */
    private ConnectivityManager.NetworkCallback connectionCallback;
    private TextView noConnectionView;

    protected void attachMapView(@IdRes int containerId, BaseMapView mapView) {
        replaceContainerContent(findViewById(containerId), mapView);
    }

    protected void replaceContainerContent(ViewGroup container, View view) {
        clearContainer(container);
        addToContainer(container, view);
    }

    protected void clearContainer(ViewGroup container) {
        container.removeAllViews();
    }

    protected void addToContainer(ViewGroup container, View view) {
        // A view can have only one parent, and addView throws IllegalStateException if the view is
        // still attached elsewhere, so it is detached first.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
    }

    /**
     * Calls onConnectionLost and onConnectionRestored on the main thread as the default network
     * goes and comes back, until unregisterConnectionListener.
     */
    protected void registerConnectionListener() {
        // Drops any earlier registration first, so repeated calls never leave two callbacks
        // active.
        unregisterConnectionListener();
        connectionCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // ConnectivityManager calls back on its own thread, so the hooks are posted to the
                // UI thread where subclasses may touch views.
                runOnUiThread(() -> onConnectionRestored());
            }

            @Override
            public void onLost(Network network) {
                runOnUiThread(() -> onConnectionLost());
            }
        };
        getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(connectionCallback);
    }

    protected void unregisterConnectionListener() {
        if (connectionCallback != null) {
            getSystemService(ConnectivityManager.class).unregisterNetworkCallback(connectionCallback);
            connectionCallback = null;
        }
    }

    protected void onConnectionLost() {
    }

    protected void onConnectionRestored() {
    }

    protected boolean isNoConnectionShown() {
        // The banner is built once and kept, so a parent means it is attached to the content right
        // now.
        return noConnectionView != null && noConnectionView.getParent() != null;
    }

    protected void showNoConnection() {
        // The banner is built on first use only and reused by later calls.
        if (noConnectionView == null) {
            noConnectionView = new TextView(this);
            noConnectionView.setId(R.id.no_connection);
            noConnectionView.setText(R.string.no_connection);
            noConnectionView.setGravity(Gravity.CENTER);
            noConnectionView.setTextColor(Color.WHITE);
            noConnectionView.setBackgroundColor(ContextCompat.getColor(this, R.color.no_connection_background));
            int padding = getResources().getDimensionPixelSize(R.dimen.no_connection_padding);
            noConnectionView.setPadding(padding, padding, padding, padding);
        }
        // Adding the banner while it is already attached would give it a second parent and throw;
        // isNoConnectionShown tells the two cases apart.
        addContentView(noConnectionView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    protected void hideNoConnection() {
        ((ViewGroup) noConnectionView.getParent()).removeView(noConnectionView);
    }
}
