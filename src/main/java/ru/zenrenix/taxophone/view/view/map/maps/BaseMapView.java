package ru.zenrenix.taxophone.view.view.map.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.bundles.BundlesManager;
import ru.zenrenix.taxophone.core.crews.CrewsManager;
import ru.zenrenix.taxophone.core.orders.OrderManager;
import ru.zenrenix.taxophone.core.roadevents.RoadEventsManager;
import ru.zenrenix.taxophone.core.roadevents.models.RoadEvent;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderWorkCopy;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.view.view.model.MapMarker;
import ru.zenrenix.taxophone.view.view.model.MapPoint;
import ru.zenrenix.taxophone.view.view.states.AddressType;
import ru.zenrenix.taxophone.view.view.states.ListTab;
import ru.zenrenix.taxophone.view.view.states.MarkersDisplayingType;

/**
 * The map. It keeps what the screens put on it (the track shown, the markers of the crews, the
 * route and the driver and which of them show, the route being edited, the camera, the bottom
 * padding kept free of content, whether it is shown) and, in place of map tiles, which need a map
 * provider's renderer, draws a plain placeholder with the marker at the centre of its free part,
 * a dot for each crew shown, each road event and the driver followed. The user drags the camera
 * with a finger; where the drag ends is the point the map picks for the address being edited. A
 * tap on a crew's or a road event's dot is reported as a tapped marker.
 */
public class BaseMapView extends View {

    /**
     * What the map tells its screen.
     */
    public interface Listener {

        void onCrewSelected(MapMarker marker);

        /**
         * The point under the map's centre has been taken for the address being picked.
         */
        void onGeocodeCompleted();

        /**
         * The camera has stopped.
         */
        void onIdle();
    }

    /**
     * The id a road event's marker is reported with; getSelectedRoadEventId tells which road event.
     */
    public static final int ROAD_EVENT_MARKER_ID = -105;
    private static final float TAP_RADIUS_DP = 24f;
    private static final float DEFAULT_ZOOM = 15f;
    // A world-wide map is this many density-independent pixels wide at zoom 0.
    private static final int WORLD_SIZE_DP = 256;
    private static final float CENTER_MARKER_RADIUS_DP = 6f;

    private final List<Location> track = new ArrayList<>();
    private final Listener listener;
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint roadEventPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint driverPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long selectedRoadEventId = -1;
    private int bottomPadding;
    private boolean shouldUseCoordinatesCorrection;

    private MarkersDisplayingType markersDisplayingType;
    private MapPoint cameraTarget;
    private float zoom = DEFAULT_ZOOM;
    private boolean userInteracted;
    private boolean crewsShown;
    private boolean needToUpdateCrews;
    private boolean crewsUpdating;
    private boolean markersUpdating;
    private boolean routeShown;
    private boolean centerMarkerShown = true;
    private ListTab selectedListTab;
    private OrderWorkCopy workCopy;
    private AddressType addressTypeToSelect;
    private boolean canGeocodeFromCurrentPosition;
    private boolean canGeocodeFromMapPosition;
    private float lastTouchX;
    private float lastTouchY;
    private boolean cameraDragged;

    public BaseMapView(Context context) {
        this(context, null);
    }

    public BaseMapView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        markerPaint.setColor(ContextCompat.getColor(context, R.color.map_marker));
        roadEventPaint.setColor(ContextCompat.getColor(context, R.color.badge));
        driverPaint.setColor(ContextCompat.getColor(context, R.color.map_driver));
    }

    /**
     * The road event whose marker was tapped last; -1 before any.
     */
    public long getSelectedRoadEventId() {
        return selectedRoadEventId;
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

    public MarkersDisplayingType getMarkersDisplayingType() {
        return markersDisplayingType;
    }

    /**
     * Sets which markers the map shows: the crews, the route's addresses, the driver, or the route
     * being edited.
     */
    public void setMarkersDisplayingType(MarkersDisplayingType type) {
        markersDisplayingType = type;
        invalidate();
    }

    public void showCrews() {
        crewsShown = true;
        invalidate();
    }

    public void clearCrews() {
        crewsShown = false;
        invalidate();
    }

    /**
     * Has the crews' markers made anew on the next marker update.
     */
    public void resetCrewMarkers() {
        needToUpdateCrews = true;
    }

    public void setNeedToUpdateCrews(boolean needToUpdateCrews) {
        this.needToUpdateCrews = needToUpdateCrews;
    }

    /**
     * Puts the markers in step with what they show; the crews' markers are made anew once, when
     * asked for.
     */
    public void updateMarkers() {
        if (needToUpdateCrews) {
            needToUpdateCrews = false;
            crewsUpdating = crewsShown;
        }
        invalidate();
    }

    public void startMarkersUpdates() {
        markersUpdating = true;
    }

    public void stopCrewsUpdating() {
        crewsUpdating = false;
    }

    /**
     * Shows no crew marker as selected.
     */
    public void clearSelectedCrew() {
        invalidate();
    }

    /**
     * Takes every marker and the route off the map; the track of a special transport order stays.
     */
    public void clearMarkers() {
        crewsShown = false;
        routeShown = false;
        invalidate();
    }

    /**
     * Shows the order's route again, as it now stands.
     */
    public void updateRoute() {
        routeShown = true;
        invalidate();
    }

    public void setSelectedListTab(ListTab tab) {
        selectedListTab = tab;
        invalidate();
    }

    /**
     * The route being edited: moving the map sets its point for the address type to select.
     */
    public void setUpdatedOrderWorkCopy(OrderWorkCopy workCopy) {
        this.workCopy = workCopy;
        invalidate();
    }

    /**
     * The address that moving the map picks, or null when moving it picks none. The camera goes
     * to where the address is on the route being edited, for the move to start from it.
     */
    public void setAddressTypeToSelectByMoving(AddressType addressType) {
        addressTypeToSelect = addressType;
        int index = getPickedIndex();
        Location point = index >= 0 ? workCopy.getPoints().get(index) : null;
        if (point != null) {
            MapPoint target = new MapPoint();
            target.setLatitude(point.getLatitude());
            target.setLongitude(point.getLongitude());
            moveCamera(target, true);
        }
    }

    public void setCanGeocodeFromCurrentPosition(boolean canGeocode) {
        canGeocodeFromCurrentPosition = canGeocode;
    }

    public void setCanGeocodeFromMapPosition(boolean canGeocode) {
        canGeocodeFromMapPosition = canGeocode;
    }

    /**
     * While the user handles the map, the camera does not follow what the screen moves it to.
     */
    public void setUserInteracted(boolean userInteracted) {
        this.userInteracted = userInteracted;
    }

    public void hideCenterMarker() {
        centerMarkerShown = false;
        invalidate();
    }

    /**
     * Moves the camera to the point, unless the user is handling the map. When the map may pick
     * an address from the current position, the point is taken for the address being picked.
     */
    public void moveCamera(MapPoint target, boolean animated) {
        if (userInteracted || target == null || !target.hasCoordinates()) {
            return;
        }
        cameraTarget = target;
        onCameraMoved();
        if (canGeocodeFromCurrentPosition) {
            pickAddress();
        }
    }

    /**
     * Puts the camera over the points of the route being edited, close enough for all of them to
     * show above the bottom padding.
     */
    public void fitMarkers() {
        if (workCopy == null) {
            return;
        }
        double minLat = 90;
        double maxLat = -90;
        double minLon = 180;
        double maxLon = -180;
        boolean found = false;
        for (Location point : workCopy.getPoints()) {
            if (point != null) {
                found = true;
                minLat = Math.min(minLat, point.getLatitude());
                maxLat = Math.max(maxLat, point.getLatitude());
                minLon = Math.min(minLon, point.getLongitude());
                maxLon = Math.max(maxLon, point.getLongitude());
            }
        }
        if (!found) {
            return;
        }
        MapPoint center = new MapPoint();
        center.setLatitude((minLat + maxLat) / 2);
        center.setLongitude((minLon + maxLon) / 2);
        cameraTarget = center;
        double span = Math.max(maxLat - minLat, maxLon - minLon);
        int side = Math.min(getWidth(), getHeight() - bottomPadding);
        if (span > 0 && side > 0) {
            float density = getResources().getDisplayMetrics().density;
            zoom = (float) (Math.log(360.0 * side / density / (WORLD_SIZE_DP * span)) / Math.log(2));
        }
        onCameraMoved();
    }

    /**
     * Takes the camera back to where it starts: no point, the default zoom.
     */
    public void resetCamera() {
        cameraTarget = null;
        zoom = DEFAULT_ZOOM;
        onCameraMoved();
    }

    public float getCurrentZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
        onCameraMoved();
    }

    /**
     * The point of the map under the given view coordinates, around the camera or, before the
     * camera has moved, around the client's pickup point, as the map draws it; a point with no
     * coordinates when neither is known.
     */
    public MapPoint getPointAt(float x, float y) {
        MapPoint point = new MapPoint();
        Location departure = OrderManager.getInstance().getDeparturePoint();
        if (cameraTarget != null || departure != null) {
            double degreesPerPixel = getDegreesPerPixel();
            double latitude = cameraTarget != null ? cameraTarget.getLatitude() : departure.getLatitude();
            double longitude = cameraTarget != null ? cameraTarget.getLongitude() : departure.getLongitude();
            point.setLatitude(latitude - (y - getCenterY()) * degreesPerPixel);
            point.setLongitude(longitude + (x - getWidth() / 2f) * degreesPerPixel);
        }
        return point;
    }

    public void redraw() {
        invalidate();
    }

    public void stopAnimations() {
        animate().cancel();
    }

    /**
     * Stops following the crews and the markers' sources.
     */
    public void stop() {
        stopAnimations();
        markersUpdating = false;
        crewsUpdating = false;
    }

    /**
     * Stops the map and forgets what was put on it.
     */
    public void release() {
        stop();
        reset();
        clearMarkers();
        workCopy = null;
        addressTypeToSelect = null;
        cameraTarget = null;
    }

    /**
     * A drag moves the camera, from the client's pickup point before it has moved; when it ends,
     * the point under the centre is taken for the address being picked, if the map may pick it.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                cameraDragged = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                Location departure = OrderManager.getInstance().getDeparturePoint();
                if (cameraTarget == null && departure != null) {
                    cameraTarget = new MapPoint();
                    cameraTarget.setLatitude(departure.getLatitude());
                    cameraTarget.setLongitude(departure.getLongitude());
                }
                if (cameraTarget != null) {
                    double degreesPerPixel = getDegreesPerPixel();
                    MapPoint target = new MapPoint();
                    target.setLatitude(cameraTarget.getLatitude() + (event.getY() - lastTouchY) * degreesPerPixel);
                    target.setLongitude(cameraTarget.getLongitude() - (event.getX() - lastTouchX) * degreesPerPixel);
                    cameraTarget = target;
                    cameraDragged = true;
                    invalidate();
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (canGeocodeFromMapPosition) {
                    pickAddress();
                }
                MapMarker marker = cameraDragged ? null : findMarkerAt(event.getX(), event.getY());
                if (marker != null && listener != null) {
                    listener.onCrewSelected(marker);
                }
                if (cameraDragged && listener != null) {
                    listener.onIdle();
                }
                break;
            }
        }
        lastTouchX = event.getX();
        lastTouchY = event.getY();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(ContextCompat.getColor(getContext(), R.color.map_placeholder));
        if (centerMarkerShown) {
            float radius = CENTER_MARKER_RADIUS_DP * getResources().getDisplayMetrics().density;
            canvas.drawCircle(getWidth() / 2f, getCenterY(), radius, markerPaint);
        }
        float dot = CENTER_MARKER_RADIUS_DP * getResources().getDisplayMetrics().density;
        if (crewsShown) {
            for (Crew crew : CrewsManager.getInstance().getCrews()) {
                float[] at = toScreen(crew.getLocation().getLatitude(), crew.getLocation().getLongitude());
                if (at != null) {
                    canvas.drawCircle(at[0], at[1], dot, markerPaint);
                }
            }
        }
        for (RoadEvent roadEvent : RoadEventsManager.getInstance().getRoadEvents()) {
            float[] at = toScreen(roadEvent.getLatitude(), roadEvent.getLongitude());
            if (at != null) {
                canvas.drawCircle(at[0], at[1], dot, roadEventPaint);
            }
        }
        Crew driver = OrderManager.getInstance().getTrackedCrew();
        boolean driverShown = markersDisplayingType == MarkersDisplayingType.DRIVER_LOCATION
                || markersDisplayingType == MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                || markersDisplayingType == MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS;
        if (driverShown && driver != null && driver.getLocation() != null) {
            float[] at = toScreen(driver.getLocation().getLatitude(), driver.getLocation().getLongitude());
            if (at != null) {
                canvas.drawCircle(at[0], at[1], dot, driverPaint);
            }
        }
    }

    /**
     * The crew shown, or else the road event, whose dot is within a finger's reach of the point.
     */
    private MapMarker findMarkerAt(float x, float y) {
        float reach = TAP_RADIUS_DP * getResources().getDisplayMetrics().density;
        if (crewsShown) {
            for (Crew crew : CrewsManager.getInstance().getCrews()) {
                float[] at = toScreen(crew.getLocation().getLatitude(), crew.getLocation().getLongitude());
                if (at != null && Math.hypot(at[0] - x, at[1] - y) <= reach) {
                    return new MapMarker(crew.getId());
                }
            }
        }
        for (RoadEvent roadEvent : RoadEventsManager.getInstance().getRoadEvents()) {
            float[] at = toScreen(roadEvent.getLatitude(), roadEvent.getLongitude());
            if (at != null && Math.hypot(at[0] - x, at[1] - y) <= reach) {
                selectedRoadEventId = roadEvent.getId();
                return new MapMarker(ROAD_EVENT_MARKER_ID);
            }
        }
        return null;
    }

    /**
     * Where the point shows on the view, around the camera or, before the camera has moved, around
     * the client's pickup point; null when neither is known.
     */
    private float[] toScreen(double latitude, double longitude) {
        double centerLatitude;
        double centerLongitude;
        if (cameraTarget != null) {
            centerLatitude = cameraTarget.getLatitude();
            centerLongitude = cameraTarget.getLongitude();
        } else {
            Location departure = OrderManager.getInstance().getDeparturePoint();
            if (departure == null) {
                return null;
            }
            centerLatitude = departure.getLatitude();
            centerLongitude = departure.getLongitude();
        }
        double degreesPerPixel = getDegreesPerPixel();
        return new float[]{
                (float) (getWidth() / 2f + (longitude - centerLongitude) / degreesPerPixel),
                (float) (getCenterY() - (latitude - centerLatitude) / degreesPerPixel)};
    }

    /**
     * Sets the point of the route being edited for the address type to the camera's position.
     */
    private void pickAddress() {
        if (cameraTarget != null) {
            int index = getPickedIndex();
            if (index >= 0) {
                Location location = new Location("map");
                location.setLatitude(cameraTarget.getLatitude());
                location.setLongitude(cameraTarget.getLongitude());
                workCopy.setPoint(index, location);
            }
        }
        if (listener != null) {
            listener.onGeocodeCompleted();
        }
    }

    /**
     * The index of the point of the route being edited that moving the map picks, or -1 when it
     * picks none.
     */
    private int getPickedIndex() {
        if (workCopy == null || addressTypeToSelect == null) {
            return -1;
        }
        int index = addressTypeToSelect == AddressType.DEPARTURE ? 0
                : workCopy.getCurrentPointIndex() > 0 ? workCopy.getCurrentPointIndex()
                : workCopy.getPointsCount() - 1;
        return index < workCopy.getPointsCount() ? index : -1;
    }

    private void onCameraMoved() {
        invalidate();
        if (listener != null) {
            listener.onIdle();
        }
    }

    /**
     * The middle of the part of the map left free by the bottom padding.
     */
    private float getCenterY() {
        return (getHeight() - bottomPadding) / 2f;
    }

    private double getDegreesPerPixel() {
        float density = getResources().getDisplayMetrics().density;
        return 360.0 / (WORLD_SIZE_DP * Math.pow(2, zoom)) / density;
    }
}
