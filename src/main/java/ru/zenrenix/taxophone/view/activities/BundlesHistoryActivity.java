/*
 * Shows the user's history of order bundles as a list and, when one is tapped, a detail screen
 * with that bundle's orders, its state and the orders' tracks on a map. A tap runs one chain of
 * background calls: the bundle is requested from the server, then its orders are loaded, then the
 * first order's track is fetched and that order becomes current in the shared BundlesManager. The
 * results are applied on the main thread. In the detail screen, touches on the top and middle
 * containers are routed either to a draggable panel or to the panel's content. Drag callbacks and
 * animation queues move the screen between its NONE, STATE and ATTRS modes. Back steps out of
 * these modes one level at a time, and leaving the screen cancels pending work and clears the
 * manager's bundle state.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.bumptech.glide.Glide;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.core.analytics.events.AnalyticsEvents;
import ru.zenrenix.taxophone.core.bundles.BundlesManager;
import ru.zenrenix.taxophone.core.logging.ErrorLogger;
import ru.zenrenix.taxophone.core.orders.OrderTrackManager;
import ru.zenrenix.taxophone.core.server.ServerApi;
import ru.zenrenix.taxophone.core.server.models.BundleResponse;
import ru.zenrenix.taxophone.fragments.dialogs.EmptyOrdersBundleDialog;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.history.HistoryBundle;
import ru.zenrenix.taxophone.utils.animation_utils.DragParams;
import ru.zenrenix.taxophone.utils.animation_utils.DragParamsFactory;
import ru.zenrenix.taxophone.utils.animation_utils.DragTransitionHelper;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimations;
import ru.zenrenix.taxophone.utils.animation_utils.transitions.builders.TransitionQueueBuilder;
import ru.zenrenix.taxophone.utils.animation_utils.transitions.runners.TransitionQueueRunner;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.adapters.BundlesHistoryAdapter;
import ru.zenrenix.taxophone.view.adapters.OrderAttributesAdapter;
import ru.zenrenix.taxophone.view.view.attributes.OrderAttributesView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.SwipeDirectionDetector;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.mapproviders.factory.MapViewFactory;
import ru.zenrenix.taxophone.view.view.special_transport_state.BundleOrdersView;
import ru.zenrenix.taxophone.view.view.special_transport_state.BundleStateView;
import ru.zenrenix.taxophone.view.view.special_transport_state.DragStateListener;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportBottomView;
import ru.zenrenix.taxophone.view.view.topbar.TopBarBackgroundType;
import ru.zenrenix.taxophone.view.view.topbar.TopBarButton;

public class BundlesHistoryActivity extends BaseActivity implements MapViewTouchableLayer.Listener,
        SpecialTransportBottomView.Listener,
        BundleStateView.Listener, BundleOrdersView.Listener,
        OrderAttributesView.Listener,
        DragStateListener {

    /**
     * Which of the two screens is on show: LIST is the recycler of bundles, and DETAIL is one
     * bundle's orders in the draggable panel. It is separate from displayMode, which tracks only
     * the panel's sub-state while in DETAIL.
     */
    @Keep
    private enum DisplayType {
        LIST,
        DETAIL
    }

    /**
     * Holds every subscription started here so that onDestroy can cancel them all at once, and no
     * callback then touches views after the activity is gone.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private ViewGroup rootContainer;
    private ViewGroup draggableContainer;
    private InterceptableFrameLayout topContainer;
    private InterceptableFrameLayout middleContainer;
    private ViewGroup bottomContainer;

    private TopBarView topBarView;
    private TextView emptyText;
    private RecyclerView recyclerView;
    private BundlesHistoryAdapter adapter;
    private MapViewTouchableLayer mapTouchableLayer;
    private BaseMapView mapView;
    private View blackBackground;
    private View whiteBackground;
    private SpecialTransportBottomView bottomView;
    private BundleOrdersView ordersView;
    private BundleStateView bundleView;
    private OrderAttributesView panelView;
    /**
     * Set to DETAIL only in onOrdersLoaded when a bundle has at least one order, and set back to
     * LIST by showList.
     */
    private DisplayType displayType = DisplayType.LIST;
    /**
     * NONE and STATE allow dragging, as isIdleMode shows, while ATTRS blocks the drag touch
     * handlers until the mode changes again.
     */
    private BundlesStatusActivity.DisplayMode displayMode = BundlesStatusActivity.DisplayMode.NONE;

    private TransitionQueueBuilder animationQueueBuilder;
    private TransitionQueueRunner animationRunner;
    private DragTransitionHelper transitionHelper;

    private SwipeDirectionDetector touchDetector;
    private SwipeDirectionDetector.Direction touchDirection;

    /**
     * Set by onDragStarted and cleared by whichever of onCollapsed or onExpanded runs first, so
     * each drag applies its end state only once.
     */
    private boolean transitionPending;
    /**
     * Gate against opening two bundles at once: it is cleared when a bundle load starts and set
     * again only in onOrdersLoaded or onLoadError.
     */
    private boolean canSelectBundle = true;
    /**
     * Becomes true on a down or up event on the draggable container and is reset by both drag end
     * callbacks; move events are forwarded to the drag helper only while it is true.
     */
    private boolean touchActive;
    /**
     * Stays 0 until the first layout has measured the view; updatePadding treats 0 as not yet
     * known.
     */
    private int bottomHeight;
    private int ordersHeight;

    /**
     * Orders of the bundle currently opened, kept so that onOrderSelected can look up a selected
     * id; it is replaced on each successful orders load.
     */
    private List<SpecialTransportOrder> orders;

    public static void start(Context context) {
        Intent intent = new Intent(context, BundlesHistoryActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bundles_history);
        bindViews();
        setupLayoutMeasurement();
        setupMap();
        setupTopBar();
        setupRecycler();
        loadHistory();
        setupBottomListener();
        setupBackClick();
        setupTouchDetector();
        setupLayoutCallbacks();
        setupDraggableTouch();
        setGroupTouchListener(topContainer);
        setGroupTouchListener(middleContainer);
    }

    @Override
    protected void onDestroy() {
        // Disposing here cancels the pending history, bundle, orders, track and map-timer
        // subscriptions, so none of their main-thread callbacks reach destroyed views.
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
        Glide.get(this).clearMemory();
        // The manager is a shared singleton, and clearing it drops the current bundle and order
        // that this screen set.
        BundlesManager.getInstance().clear();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerConnectionListener();
        // The map is hidden at once in onPause but made visible again only after a one-second
        // delay on each resume.
        showMapDelayed();
        trackScreen();
    }

    @Override
    protected void onConnectionRestored() {
        // Both connection callbacks check the current state first, so repeated notifications do
        // not show or hide the banner twice.
        if (isNoConnectionShown()) {
            hideNoConnection();
        }
    }

    @Override
    protected void onConnectionLost() {
        if (!isNoConnectionShown()) {
            showNoConnection();
        }
    }

    @Override
    protected void onPause() {
        hideMap();
        unregisterConnectionListener();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    private void trackScreen() {
        // An empty Bundle is sent, so the screen event carries only the screen name and class; it
        // is tracked again on every resume.
        Bundle eventData = new Bundle();
        AnalyticsManager.getInstance().trackScreen(this, AnalyticsEvents.BUNDLES_HISTORY,
                this.getClass(), eventData);
    }

    private void setupMap() {
        // The map view is built in code and attached into R.id.map_container; the touchable layer
        // above it forwards map touches back to this activity through onMapTouch.
        mapView = new MapViewFactory().create(this, null);
        if (mapView != null) {
            attachMapView(R.id.map_container, mapView);
        }
        mapTouchableLayer.setListener(this);
        mapTouchableLayer.setMapUserInteractionEnabled(true);
        mapView.setShouldUseCoordinatesCorrection(true);
    }

    private void showMapDelayed() {
        // The timer runs on the io scheduler and its completion is observed on the main thread,
        // because setMapVisible changes the view. Errors go to the logger instead of crashing the
        // stream.
        Disposable disp = Completable.timer(1_000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> showMap(),
                        ErrorLogger.getInstance()::log);
        disposables.add(disp);
    }

    private void hideMap() {
        if (mapView != null) {
            mapView.setMapVisible(false);
        }
    }

    private void showMap() throws Exception {
        if (mapView != null) {
            mapView.setMapVisible(true);
        }
    }

    private void hideBottomView() {
        ViewAnimations.prepareView(bottomView);
    }

    private void setupLayoutMeasurement() {
        // Each listener removes itself on its first call, so each height is measured once.
        // measure(0, 0) passes two UNSPECIFIED specs, so the height is the view's natural height
        // rather than the laid-out one.
        bottomView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        bottomView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        bottomView.measure(0, 0);
                        bottomHeight = bottomView.getMeasuredHeight();
                        updatePadding();
                    }
                });
        ordersView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ordersView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        ordersView.measure(0, 0);
                        ordersHeight = ordersView.getMeasuredHeight();
                        updatePadding();
                    }
                });
    }

    // Applied only once both the bottom view and the orders view have been measured.
    private void updatePadding() {
        if (bottomHeight != 0 && ordersHeight != 0) {
            // Example: with a measured bottom view of 200 px and orders view of 300 px, the map's
            // bottom padding becomes 500 px plus the shared offset, so map content stays above
            // both panels.
            int padding = bottomHeight + ordersHeight + ViewAnimations.getPaddingOffset();
            mapView.setBottomPadding(padding);
        }
    }

    private void setupDraggableTouch() {
        // All events on the draggable container go to onDraggableTouch, which always consumes
        // them.
        draggableContainer.setOnTouchListener((v, event) -> onDraggableTouch(v, event));
    }

    private void setupBottomListener() {
        bottomView.setListener(this);
    }

    private void setupBackClick() {
        blackBackground.setOnClickListener(v -> onBlackClick(v));
    }

    private void setupTouchDetector() {
        // The detector only records the direction it finds; the touch handlers read touchDirection
        // to decide between dragging and passing events through.
        touchDetector = new SwipeDirectionDetector(this) {
            @Override
            public void onDirectionDetected(SwipeDirectionDetector.Direction direction) {
                touchDirection = direction;
            }
        };
    }

    private void setupTopBar() {
        // Sets up the bar shown over the list: white backgrounds, a title and the first of the two
        // buttons. Any click on the bar goes through handleBack, so it acts as the back button.
        if (topBarView != null) {
            topBarView.setTitle(getString(R.string.bundles_history_menu_title));
            topBarView.setClickListener(v -> onTopBarClick(v));
            topBarView.showButtons(true, false);
            topBarView.setShouldShowTitle(true);
            topBarView.setBackgroundType(TopBarBackgroundType.WHITE);
            topBarView.setBackBackgroundType(TopBarBackgroundType.WHITE);
            topBarView.applyBackground();
            topBarView.refresh();
        }
    }

    private void setupLayoutCallbacks() {
        // This listener is registered before animationQueueBuilder is assigned below, but it only
        // runs after the first layout pass, by which time the builder exists. It gives the builder
        // the root's final size once.
        rootContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        rootContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        animationQueueBuilder.onRootLaidOut(rootContainer);
                    }
                });
        animationQueueBuilder = new TransitionQueueBuilder(rootContainer);
        animationRunner = new TransitionQueueRunner();
        transitionHelper = new DragTransitionHelper();
    }

    private void loadHistory() {
        setProgress(true);
        BundlesManager manager = BundlesManager.getInstance();
        // Bundles are refreshed first, then the history is loaded, both on io threads, and the
        // result is delivered on the main thread. Any error in either step goes to onHistoryError,
        // which hides the progress indicator.
        Disposable disp = manager.refreshBundles()
                .subscribeOn(Schedulers.io())
                .flatMap(history -> manager.loadHistory().subscribeOn(Schedulers.io()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(history -> onHistoryLoaded(history),
                        e -> onHistoryError(e));
        disposables.add(disp);
    }

    private void setupRecycler() {
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BundlesHistoryAdapter();
        // Adapter positions map straight to indexes in the manager's bundle list, because showList
        // fills the adapter from that same list.
        adapter.setOnItemClickListener(position -> openBundleAt(position));
        recyclerView.setAdapter(adapter);
    }

    private void openBundleAt(int position) {
        BundlesManager manager = BundlesManager.getInstance();
        List<HistoryBundle> bundles = manager.getBundles();
        // The click is ignored while another bundle is loading, when there are no bundles, or when
        // the position is out of range, for example a tap that arrives after the list changed.
        if (canSelectBundle && bundles != null && !bundles.isEmpty() && position >= 0 && position < bundles.size()) {
            canSelectBundle = false;
            // The white overlay covers the screen while the bundle loads; onOrdersLoaded and
            // onLoadError are the two places that hide it again.
            whiteBackground.setVisibility(View.VISIBLE);
            setProgress(true);
            HistoryBundle bundle = bundles.get(position);
            Disposable disp = ServerApi.getInstance().requestBundle(bundle)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> onBundleLoaded(bundle, response),
                            e -> onLoadError(e));
            disposables.add(disp);
        }
    }

    /**
     * The list itself is always taken from the manager in showList. The loaded history is used
     * here only to decide whether the empty text shows, and a null history counts as empty.
     */
    private void onHistoryLoaded(List history) throws Exception {
        setProgress(false);
        showList();
        setEmptyVisible(history == null || history.isEmpty());
    }

    private void onHistoryError(Throwable e) throws Exception {
        setProgress(false);
        onLoadError(e);
    }

    private void onBundleLoaded(HistoryBundle bundle,
                                BundleResponse response) throws Exception {
        // The server response is not read here; a successful request only starts the orders load
        // for the same bundle.
        loadBundleDetails(bundle);
    }

    private void loadBundleDetails(HistoryBundle bundle) {
        BundlesManager manager = BundlesManager.getInstance();
        // loadFirstOrderTrack runs inside map on the io thread because it fetches the track
        // synchronously. An IOException from it ends the chain in onLoadError, not in
        // onOrdersLoaded.
        Disposable disp = manager.loadOrders(bundle.getId())
                .subscribeOn(Schedulers.io())
                .map(response -> loadFirstOrderTrack(response))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> onOrdersLoaded(manager, bundle, response),
                        e -> onLoadError(e));
        disposables.add(disp);
    }

    // Loads the track of the first order and makes that order the current one.
    private List<SpecialTransportOrder> loadFirstOrderTrack(List<SpecialTransportOrder> loadedOrders)
            throws IOException {
        // A null or empty list is returned unchanged, and onOrdersLoaded then shows the
        // empty-bundle dialog.
        if (loadedOrders != null && !loadedOrders.isEmpty()) {
            SpecialTransportOrder order =
                    loadedOrders.get(0);

            if (order != null) {
                order.setTrack(OrderTrackManager.getInstance().getTrack(order.getId()));
                BundlesManager.getInstance().setCurrentOrder(order);
            }

            return loadedOrders;
        } else {
            return loadedOrders;
        }
    }

    private void onOrdersLoaded(BundlesManager manager,
                                HistoryBundle bundle,
                                List<SpecialTransportOrder> response)
            throws Exception {
        // The current bundle is set and the map refreshed even when the bundle has no orders, and
        // the gate and white overlay are reset in both branches.
        setProgress(false);
        orders = response;
        manager.setCurrentBundle(bundle);
        refreshMap();

        if (response != null && !response.isEmpty()) {
            // showOrders reads orders.get(0), so it is only called here after the list has been
            // checked to be non-empty.
            showOrders(response);
            showBundleState(bundle.getId());
            displayType = DisplayType.DETAIL;
            draggableContainer.setVisibility(View.VISIBLE);
        } else {
            showEmptyDialog();
        }

        canSelectBundle = true;
        whiteBackground.setVisibility(View.GONE);
    }

    private void showEmptyDialog() {
        EmptyOrdersBundleDialog fragment = new EmptyOrdersBundleDialog();
        fragment.showDialog(getSupportFragmentManager(), "EMPTY_ORDERS_BUNDLE_DIALOG_TAG", this);
    }

    private void showList() {
        topBarView.setVisibility(View.VISIBLE);
        adapter.setItems(BundlesManager.getInstance().getBundles());
        adapter.refresh();
        recyclerView.setVisibility(View.VISIBLE);
        displayType = DisplayType.LIST;
        draggableContainer.setVisibility(View.GONE);
    }

    private void showOrders(List<SpecialTransportOrder> orders) {
        // The transition starts before the visibility changes below, so AutoTransition animates
        // the list hiding and the orders panel appearing over 250 ms.
        beginTransition();
        recyclerView.setVisibility(View.GONE);
        topBarView.setVisibility(View.GONE);
        ordersView.setOrders(orders);
        ordersView.resetSelection();
        ordersView.setVisibility(View.VISIBLE);
        // Switching is offered only when there is more than one order. The status shown first is
        // that of order 0, the same order loadFirstOrderTrack made current.
        ordersView.setSwitchEnabled(orders.size() > 1);
        String status = orders.get(0).getStatus();
        ordersView.setStatusText(SpecialTransportOrder.getStatusText(status));
    }

    private SpecialTransportOrder
    findOrderById(long orderId) {
        // Linear scan that returns the first order with a matching id and skips null entries. It
        // returns null when the list is null or empty or when no order matches.
        SpecialTransportOrder order = null;

        if (orders != null && !orders.isEmpty()) {
            for (SpecialTransportOrder o : orders) {
                if (o != null && o.getId() == orderId) {
                    order = o;
                    break;
                }
            }
        }

        return order;
    }

    private void showBundleState(long bundleId) {
        BundlesManager manager = BundlesManager.getInstance();
        List<HistoryBundle> bundles = manager.getBundles();

        // If no bundle in the manager's list has this id, the state view is left unchanged and
        // stays hidden.
        if (bundles != null && !bundles.isEmpty()) {
            for (HistoryBundle b : bundles) {
                // The view also takes the manager's current order, which loadFirstOrderTrack sets
                // earlier in the same chain.
                if (b != null && b.getId() == bundleId) {
                    bundleView.setCurrentBundle(new OrderBundle(b));
                    bundleView.setSpecialTransportOrder(manager.getCurrentOrder());
                    bundleView.refresh();
                    bundleView.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
    }

    private void loadOrderTrack(long orderId) {
        // The track is fetched on an io thread and handed to onTrackLoaded on the main thread;
        // failures share onLoadError with the other loads.
        Disposable disp = OrderTrackManager.getInstance().loadTrack(orderId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> onTrackLoaded(response),
                        e -> onLoadError(e));
        disposables.add(disp);
    }

    private void onTrackLoaded(ArrayList track) throws Exception {
        BundlesManager manager = BundlesManager.getInstance();

        SpecialTransportOrder order =
                manager.getCurrentOrder();

        if (order != null) {
            order.setTrack(track);
        }

        refreshMap();
    }

    private boolean isIdleMode() {
        // Dragging is allowed with no panel mode or in the state mode; in ATTRS mode both touch
        // handlers ignore events.
        return displayMode == BundlesStatusActivity.DisplayMode.STATE
                || displayMode == BundlesStatusActivity.DisplayMode.NONE;
    }

    private boolean onDraggableTouch(View v, MotionEvent e) {
        if (e != null && isIdleMode()) {
            // Down and up always reach the drag helper, so it sees where a gesture starts and
            // ends. Moves reach it only while touchActive is set.
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP: {
                    touchActive = true;
                    transitionHelper.handleDrag(buildTouchParams(e), this);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Java binds && tighter than ||, so an upward swipe always continues the drag,
                    // while a downward one continues only while the middle container is taller
                    // than the helper's minimum height.
                    if (touchActive && (touchDirection == SwipeDirectionDetector.Direction.UP ||
                            touchDirection == SwipeDirectionDetector.Direction.DOWN
                                    && middleContainer.getHeight() > transitionHelper.getMinHeight())) {
                        transitionHelper.handleDrag(buildTouchParams(e), this);
                    }
                    break;
                }
            }

            // The detector is fed only until it reports a direction; once UP or DOWN is known, the
            // direction stays fixed until onContainerTouch resets it on up or cancel.
            if (touchDirection == null || touchDirection == SwipeDirectionDetector.Direction.NOT_DETECTED) {
                touchDetector.handleTouch(e);
            }
        }

        // Returning true keeps the gesture on this view, so the move and up events that follow
        // keep arriving here.
        return true;
    }

    // While a vertical swipe is detected, moves go to the draggable panel; otherwise to the container's content.
    private boolean onContainerTouch(ViewGroup container, View v, MotionEvent e) {
        if (e != null && isIdleMode()) {
            switch (e.getAction()) {
                // A down goes to both targets, because whether the gesture becomes a drag is not
                // known until the detector has seen some movement.
                case MotionEvent.ACTION_DOWN: {
                    dispatchToDraggable(e);
                    dispatchToChild(container, e);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (isDragging()) {
                        dispatchToDraggable(e);
                    } else {
                        dispatchToChild(container, e);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // Up and cancel reach both targets so that neither is left mid-gesture.
                    // Setting the direction to NOT_DETECTED lets the detector start fresh on the
                    // next gesture.
                    container.performClick();
                    dispatchToDraggable(e);
                    dispatchToChild(container, e);
                    touchDirection = SwipeDirectionDetector.Direction.NOT_DETECTED;
                    break;
                }
            }

            if (touchDirection == null || touchDirection == SwipeDirectionDetector.Direction.NOT_DETECTED) {
                touchDetector.handleTouch(e);
            }
        }

        // Returning false leaves the container's own handling of the event in place, since this
        // listener has already forwarded the event by hand.
        return false;
    }

    private void dispatchToDraggable(MotionEvent e) {
        if (e != null) {
            draggableContainer.dispatchTouchEvent(e);
        }
    }

    private void dispatchToChild(ViewGroup container, MotionEvent e) {
        // Only the first child gets the event, because each container holds one content view at a
        // time, as replaceContainerContent places it.
        if (e != null && container.getChildCount() > 0) {
            View child = container.getChildAt(0);

            if (child != null) {
                child.dispatchTouchEvent(e);
            }
        }
    }

    private boolean isDragging() {
        // UP and DOWN count as dragging, while null and NOT_DETECTED do not.
        return touchDirection != null
                && (touchDirection == SwipeDirectionDetector.Direction.DOWN
                || touchDirection == SwipeDirectionDetector.Direction.UP);
    }

    private DragParams buildTouchParams(MotionEvent event) {
        // Each touch event gets a params object that carries all five layout regions and the
        // dimming background, so the helper can resize and fade them together.
        DragParams params = DragParamsFactory.obtain();
        params.rootView = rootContainer;
        params.draggableView = draggableContainer;
        params.topView = topContainer;
        params.middleView = middleContainer;
        params.bottomView = bottomContainer;
        params.backgroundView = blackBackground;
        params.event = event;
        return params;
    }

    private void handleBack() {
        // Back unwinds one level at a time: the expanded state panel closes, the attributes panel
        // returns to the state panel, the detail screen returns to the list, and only on the list
        // does the activity finish.
        if (displayMode == BundlesStatusActivity.DisplayMode.STATE) {
            closeStatePanel();
        } else if (displayMode == BundlesStatusActivity.DisplayMode.ATTRS) {
            onStateClick();
        } else if (displayType == DisplayType.DETAIL) {
            // Resetting the map before leaving the detail screen clears what was drawn for the
            // bundle, then the list comes back with an animated transition.
            if (mapView != null) {
                mapView.reset();
            }

            beginTransition();
            showList();
        } else {
            super.onBackPressed();
        }
    }

    private void closeStatePanel() {
        // The exit queue fades out the dark background and the enter queue for NONE clears the
        // middle container. The runner is given resetMode as its final action, so drag handling
        // then works in NONE mode.
        Queue exitQueue = animationQueueBuilder.buildBackgroundExitQueue(false, () -> hideBlackBackground());
        Queue enterQueue = animationQueueBuilder.buildEnterQueue(BundlesStatusActivity.DisplayMode.NONE,
                null, () -> hideMiddle());
        animationRunner.run(enterQueue, exitQueue, () -> resetMode());
    }

    private void refreshMap() {
        if (mapView != null) {
            mapView.refresh();
        }
    }

    @Override
    public void onOrderSelected(long orderId) {
        // The map is reset before the new current order is set and its track is loaded;
        // onTrackLoaded then refreshes the map with that track.
        if (mapView != null) {
            mapView.reset();
        }

        if (orders != null && !orders.isEmpty()) {
            SpecialTransportOrder order = findOrderById(orderId);

            if (order != null) {
                BundlesManager.getInstance().setCurrentOrder(order);
                loadOrderTrack(orderId);
                ordersView.setStatusText(SpecialTransportOrder.getStatusText(order.getStatus()));

                if (bundleView != null) {
                    bundleView.setSpecialTransportOrder(order);
                    bundleView.refresh();
                }
            }
        }
    }

    @Override
    public void onTopBarButtonClick(TopBarButton button) {

    }

    @Override
    public void onMapPress(MotionEvent event) {

    }

    @Override
    public void onMapTouch(MotionEvent event) {
        // Map touches are forwarded to the map container only while the attributes panel is absent
        // or not shown, so the map does not move under that panel.
        boolean shouldDispatch = panelView == null || !panelView.isShown();
        if (shouldDispatch) {
            ViewGroup mapContainer = findViewById(R.id.map_container);
            mapContainer.dispatchTouchEvent(event);
        }
    }

    @Override
    public void onMapRelease(MotionEvent event) {

    }

    @Override
    public void onDragStarted() {
        // The middle container is made visible and emptied so that the drag can resize it. The
        // flag lets the next collapse or expand callback finish the drag.
        transitionPending = true;
        middleContainer.setVisibility(View.VISIBLE);
        transitionHelper.reset(middleContainer);
        clearContainer(middleContainer);
    }

    private void showStateLayout() {
        // The orders view goes back into the top container, since showAttributes clears that
        // container. Alpha is restored to 1 on both views in case a transition left them faded.
        replaceContainerContent(topContainer, ordersView);
        bundleView.setAlpha(1.0f);
        ordersView.setAlpha(1.0f);
        bottomView.setDisplayType(SpecialTransportBottomView.DisplayType.HISTORY);
        bottomView.refresh();
        bundleView.refresh();
        ordersView.refresh();
        ViewAnimations.restoreView(topContainer);
    }

    private void showMiddleState() {
        replaceContainerContent(middleContainer, bundleView);
        setMiddleVisible(true);
    }

    private void setDisplayMode(BundlesStatusActivity.DisplayMode mode) {
        displayMode = mode;
    }

    private void setMiddleVisible(boolean visible) {
        // This acts on the first child of the draggable container, not on the middle container
        // itself. INVISIBLE hides it but keeps its layout space, unlike GONE.
        View middleView = draggableContainer.getChildAt(0);

        if (middleView != null) {
            middleView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void hideBlackBackground() {
        blackBackground.setVisibility(View.GONE);
    }

    private void showAttributes() {
        // The top container is emptied so the attributes panel gets the space, and the bottom view
        // switches to its ATTRS layout.
        clearContainer(topContainer);
        bottomView.setDisplayType(SpecialTransportBottomView.DisplayType.ATTRS);
        bottomView.refresh();
        panelView.setAlpha(1.0f);
    }

    private void resetMode() {
        displayMode = BundlesStatusActivity.DisplayMode.NONE;
    }

    private void showMiddleAttributes() {
        replaceContainerContent(middleContainer, panelView);
        setMiddleVisible(false);
    }

    private void hideBlack() {
        blackBackground.setVisibility(View.GONE);
    }

    private void hideMiddle() {
        clearContainer(middleContainer);
    }

    private void beginTransition() {
        // beginDelayedTransition records the root's current layout and animates the view changes
        // made after it in the same frame.
        Transition transition = new AutoTransition();
        transition.setDuration(250L);
        TransitionManager.beginDelayedTransition(rootContainer, transition);
    }

    @Override
    public void onStateClick() {
        // The mode is set before the animations start, so back presses during the animation are
        // already handled as the state mode.
        setDisplayMode(BundlesStatusActivity.DisplayMode.STATE);
        Queue startQueue = animationQueueBuilder.buildExitQueue();
        Queue endQueue = animationQueueBuilder.buildEnterQueue(BundlesStatusActivity.DisplayMode.STATE,
                null, () -> showStateLayout());
        animationRunner.run(endQueue, startQueue, () -> showMiddleState());
    }

    @Override
    public void onAttributesClick() {
        // Setting ATTRS makes isIdleMode false, which turns off drag handling while the attributes
        // panel is open. The bottom view is prepared by hideBottomView before the panel is
        // entered.
        setDisplayMode(BundlesStatusActivity.DisplayMode.ATTRS);
        Queue startQueue = animationQueueBuilder.buildExitQueue();
        Queue endQueue = animationQueueBuilder.buildEnterQueue(BundlesStatusActivity.DisplayMode.ATTRS,
                () -> hideBottomView(), () -> showAttributes());
        animationRunner.run(endQueue, startQueue, () -> showMiddleAttributes());
    }

    @Override
    public void onBackClick() {
        handleBack();
    }

    @Override
    public void onCollapsed() {
        // The end state is applied only if a drag started it, but touchActive is cleared in every
        // case, so later move events stop reaching the drag helper.
        if (transitionPending) {
            transitionPending = false;
            middleContainer.setVisibility(View.GONE);
            middleContainer.removeAllViews();
            transitionHelper.applyCollapsed(middleContainer);
            transitionHelper.reset(middleContainer);

            // The orders view is put back only if it is missing, because addToContainer is not
            // guarded against adding the same view twice.
            if (topContainer.indexOfChild(ordersView) == -1) {
                ordersView.setVisibility(View.VISIBLE);
                ordersView.setAlpha(1.0f);
                addToContainer(topContainer, ordersView);
            }

            if (transitionHelper.getActiveView() != null
                    && transitionHelper.getActiveView().getAlpha() < 1.0f) {
                transitionHelper.getActiveView().setAlpha(1.0f);
            }

            // The dark background fades over 150 ms and is set to GONE only when the fade ends, so
            // it never disappears abruptly.
            if (blackBackground.getAlpha() > 0.0f) {
                blackBackground.animate()
                        .alpha(0.0f)
                        .setDuration(150)
                        .withEndAction(() -> hideBlack())
                        .start();
            }

            bottomView.refresh();
            bundleView.refresh();
            setDisplayMode(BundlesStatusActivity.DisplayMode.NONE);
        }

        touchActive = false;
    }

    @Override
    public void onExpanded() {
        if (transitionPending) {
            transitionPending = false;
            middleContainer.setVisibility(View.VISIBLE);

            // onDragStarted emptied the middle container, so the state view is added back when the
            // drag ends expanded.
            if (middleContainer != null && middleContainer.getChildAt(0) == null) {
                addToContainer(middleContainer, bundleView);
            }

            transitionHelper.applyExpanded(middleContainer);
            transitionHelper.reset(middleContainer);

            // The background is made visible before its alpha is animated up to 1, because an
            // alpha change has no effect on a GONE view.
            if (blackBackground.getVisibility() != View.VISIBLE) {
                blackBackground.setVisibility(View.VISIBLE);
            }

            if (transitionHelper.getActiveView() != null
                    && transitionHelper.getActiveView().getAlpha() < 1.0f) {
                transitionHelper.getActiveView().setAlpha(1.0f);
            }

            if (blackBackground.getAlpha() < 1.0f) {
                blackBackground.animate()
                        .alpha(1.0f)
                        .setDuration(150)
                        .start();
            }

            bundleView.refresh();
            setDisplayMode(BundlesStatusActivity.DisplayMode.STATE);
        }

        touchActive = false;
    }

    private void onBlackClick(View v) {
        // Taps on the dim overlay act as back only while it is visible.
        if (blackBackground.getVisibility() == View.VISIBLE) {
            handleBack();
        }
    }

    private void onTopBarClick(View v) {
        handleBack();
    }

    private void bindViews() {
        rootContainer = findViewById(R.id.root);
        topContainer = findViewById(R.id.top_container);
        topContainer.setInterceptable(true);
        middleContainer = findViewById(R.id.middle_container);
        middleContainer.setInterceptable(true);
        bottomContainer = findViewById(R.id.bottom_container);
        topBarView = findViewById(R.id.top_bar_view);
        recyclerView = findViewById(R.id.recycler);
        mapTouchableLayer = findViewById(R.id.map_touchable_layer);
        // The bottom, orders, state and attributes views are built in code rather than inflated.
        // Only the bottom and orders views are placed now; the state and attributes views are
        // added to the middle container when a mode needs them.
        bottomView = new SpecialTransportBottomView(this);
        bottomView.setDisplayType(SpecialTransportBottomView.DisplayType.HISTORY);
        replaceContainerContent(bottomContainer, bottomView);
        blackBackground = findViewById(R.id.transparent_black_background);
        // The overlays and the draggable panel start hidden because the screen opens on the list.
        blackBackground.setVisibility(View.GONE);
        whiteBackground = findViewById(R.id.transparent_white_background);
        whiteBackground.setVisibility(View.GONE);
        draggableContainer = findViewById(R.id.draggable_container);
        draggableContainer.setVisibility(View.GONE);
        ordersView = new BundleOrdersView(this);
        ordersView.setListener(this);
        replaceContainerContent(topContainer, ordersView);
        bundleView = new BundleStateView(this);
        bundleView.setListener(this);
        emptyText = findViewById(R.id.history_empty);
        emptyText.setText(R.string.bundles_history_empty);
        panelView = new OrderAttributesView(this);
        panelView.setDisplayMode(OrderAttributesAdapter.DisplayMode.HISTORY);
        panelView.setListener(this);
    }

    private void setEmptyVisible(boolean visible) {
        emptyText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setProgress(boolean visible) {
        // The progress view is looked up on each call rather than kept in a field.
        findViewById(R.id.download_progress).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setGroupTouchListener(ViewGroup container) {
        container.setOnTouchListener((v, e) -> onContainerTouch(container, v, e));
    }

    /**
     * Shared error path for every load: it hides progress, logs the error, shows a short toast,
     * and reopens the selection gate and hides the white overlay so the list can be tapped again.
     */
    private void onLoadError(Throwable e) {
        setProgress(false);
        ErrorLogger.getInstance().log(e);
        Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
        canSelectBundle = true;
        whiteBackground.setVisibility(View.GONE);
    }
}
