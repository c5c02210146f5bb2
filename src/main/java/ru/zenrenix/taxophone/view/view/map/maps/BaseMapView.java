package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.location.Location;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.bundles.BundlesManager;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;

/**
 * The map. It keeps what the screens put on it (the track shown, the bottom padding kept free of
 * content, whether it is shown) and, in place of map tiles, which need a map provider's renderer,
 * draws a plain placeholder.
 */
public class BaseMapView extends View {

    private final List<Location> track = new ArrayList<>();
    private int bottomPadding;
    private boolean shouldUseCoordinatesCorrection;

    public BaseMapView(Context context) {
        super(context);
    }

    public void setMapVisible(boolean visible) {
        setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setBottomPadding(int padding) {
        bottomPadding = padding;
        invalidate();
    }

    public void setShouldUseCoordinatesCorrection(boolean shouldUseCoordinatesCorrection) {
        this.shouldUseCoordinatesCorrection = shouldUseCoordinatesCorrection;
    }

    /**
     * Shows the track of the open special transport order.
     */
    public void refresh() {
        track.clear();
        SpecialTransportOrder order = BundlesManager.getInstance().getCurrentOrder();
        if (order != null && order.getTrack() != null) {
            track.addAll(order.getTrack());
        }
        invalidate();
    }

    /**
     * Takes everything off the map.
     */
    public void reset() {
        track.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(ContextCompat.getColor(getContext(), R.color.map_placeholder));
    }
}
