package ru.zenrenix.taxophone.view.activities;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Keep;
import g.c.w.b;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.AnalyticsProvider;
import ru.zenrenix.taxophone.core.crews.CrewsProvider;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.core.payment.PaymentProvider;
import ru.zenrenix.taxophone.core.settings.SettingsProvider;
import ru.zenrenix.taxophone.fragments.dialogs.CallDriverDialog;
import ru.zenrenix.taxophone.fragments.dialogs.CancelOrderDialog;
import ru.zenrenix.taxophone.fragments.dialogs.ConfirmDialog;
import ru.zenrenix.taxophone.fragments.dialogs.LocationDialog;
import ru.zenrenix.taxophone.fragments.dialogs.OrderInfoDialog;
import ru.zenrenix.taxophone.fragments.dialogs.PaymentDialog;
import ru.zenrenix.taxophone.fragments.dialogs.RateDialog;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderWorkCopy;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationParams;
import ru.zenrenix.taxophone.utils.animation_utils.PanelAnimation;
import ru.zenrenix.taxophone.utils.animation_utils.PanelAnimator;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.view.PanelView;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewListView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewsPanelView;
import ru.zenrenix.taxophone.view.view.select_crew.InfoPanelView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportListener;
import ru.zenrenix.taxophone.view.view.state.AddressType;
import ru.zenrenix.taxophone.view.view.state.AnimatingState;
import ru.zenrenix.taxophone.view.view.state.CrewState;
import ru.zenrenix.taxophone.view.view.state.ListTab;
import ru.zenrenix.taxophone.view.view.state.MarkersDisplayingType;
import ru.zenrenix.taxophone.view.view.state.OrderState;

public class SelectCrewActivity extends BaseMapActivity implements
        CrewListView.Listener,
        OrderContentView.Listener,
        BaseMapView.Listener,
        MapViewTouchableLayer.Listener,
        OrderControlView.Listener,
        PanelView.Listener,
        CrewsPanelView.StateListener,
        CrewsPanelView.ActionListener,
        CancelOrderDialog.Listener,
        RateDialog.Listener,
        PaymentDialog.Listener,
        CallDriverDialog.Listener,
        OrderInfoDialog.Listener,
        ConfirmDialog.Listener,
        ChatView.Listener,
        InfoPanelView.Listener,
        SpecialTransportListener {
    private final g.c.w.a disposables = new g.c.w.a();
    private final g.c.w.a disposables2 = new g.c.w.a();
    private PinView pinView;
    private InterceptableFrameLayout draggableContainer;
    private ViewGroup mainContainer;
    private ViewGroup bottomContainer;
    private BaseMapView mapView;
    private MapViewTouchableLayer touchableMapLayer;

    private CrewListView crewListView;

    private CrewsPanelView bottomPanelView;
    private InfoPanelView contentPanel;

    private View crewsPanelView;
    private View orderControlView;
    private ChatView chatView;

    private PanelView orderStatusView;

    private SelectCrewLaunch.Mode orderMode;
    private TextView lowerHintView;
    private OrderContentView orderContentView;

    private PanelAnimator animationQueue;
    private boolean isCrewsAssigned;
    private b pendingDisposable;
    private boolean isCrewSelectionActive;
    private Button actionButton;
    private boolean crewSelected;
    private MarkersDisplayingType markersDisplayType;
    private boolean chatAvailable;
    private boolean autoSearchActive;
    private int containerHeight;
    private int contentHeight;
    private boolean isInitialized;
    private float savedAlpha;
    private LocationDialog onLocationResolved;
    private boolean isCrewListUpdating;
    private boolean isCrewsUpdating;
    private boolean firstLaunch;
    private CrewState previousCrewState;
    private CrewState currentCrewState;
    private boolean isPanelDragged;
    private boolean isLayoutReady;
    private boolean isFirstResume = true;
    private boolean canShowCrews = true;

    @Override
    public void openOrderPanel() {
        animateOrderPanel(createAnimationParams(null), () -> showOrderControlPanel());
    }

    public void showOrderedCrewWithDeparture() {
        hideWaitingState();
        if (mapView != null) {
            // While the chat is shown or the content view covers the map, the marker type is not
            // applied. It is only remembered in markersDisplayType and interaction settings are
            // left unchanged.
            if (chatView.getDisplayState() == PanelView.DisplayState.HIDDEN && !orderContentView.isMapOverlayShown()) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                touchableMapLayer.setMapUserInteractionEnabled(true);

                final boolean isLongPressable = SettingsProvider.getInstance().isLongPressEnabled();
                touchableMapLayer.setLongPressable(isLongPressable);
                mapView.refresh();
            } else {
                markersDisplayType = MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
            }
        }

        if (orderContentView != null) {
            orderContentView.refresh();
            // The ordered state is not shown while the content view is in the SELECTION animating
            // state.
            if (orderContentView.getAnimatingState() != AnimatingState.SELECTION) {
                orderContentView.showOrderedState();
            }
        }
    }

    @Override
    public void updateChatCrewInfo() {
        // Chat crew info is updated only when the order has an assigned crew and the chat exists.
        // onMapReady then runs again with that crew.
        if (OrderManager.getInstance().hasAssignedCrew()) {
            if (chatView != null) {
                chatView.setCrewInfo(OrderManager.getInstance().getCrewInfo());
                onMapReady();
            }
        }
    }

    @Override
    public void closeChat() {
        // The order of steps matters: the map is locked and reset first, then the zoom held in
        // savedAlpha is applied after resetCamera and refresh, so it is not overridden by the
        // reset.
        setPanelsShown(true);
        if (mapView != null) {
            touchableMapLayer.setMapUserInteractionEnabled(false);
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
            mapView.resetCamera();
            mapView.setShouldUseCoordinatesCorrection(true);
            mapView.refresh();
            mapView.setZoom(this.savedAlpha);
        }
        bottomContainer.setBackgroundColor(androidx.core.a.a.d(this, R.color.white));
        crewsPanelView.setVisibility(View.VISIBLE);
        if (chatView != null) {
            removeChildView(bottomContainer, this.chatView);
            contentPanel.setDisplayState(PanelView.DisplayState.HIDDEN);
        }

        // The active chat is cleared last, after the chat view has been removed from the bottom
        // container.
        OrderManager.getInstance().setActiveChat(null);
    }

    @Override
    public void toggleCrewsPanel(boolean visible) {
        animateCrewsPanel(createAnimationParams(null), () -> setCrewsPanelVisible(visible));
    }

    @Override
    protected void onNetworkAvailable() {
        // Crew updates are resubscribed before the network error is hidden. The chat reconnects
        // only if it was created.
        subscribeToCrewUpdates();
        hideNetworkError();

        if (this.chatView != null) {
            this.chatView.setInternetAvailable(true);
            this.chatView.reconnect();
        }
    }

    public void finishOrderAndExit() {
        hideWaitingState();

        // The order state is cleared before tracking stops and FinishOrderActivity starts;
        // finish() removes this screen from the back stack.
        if (orderContentView != null) {
            this.orderContentView.setOrderState(null);
        }

        stopOrderTracking();
        FinishOrderActivity.start(this);
        finish();
    }

    @Override
    public void onBottomSheetReady() {
        isInitialized = true;

        resetBackground();

        updateMapPadding();

        // The animator is attached to the draggable container before the layout is restored and
        // the panel is moved.
        animationQueue.attach(draggableContainer);

        this.orderContentView.restoreLayout();
        this.orderContentView.updateHeight();

        // Snaps the panel to TOP only when it is strictly taller than 75% of the screen. For
        // example, on a 2000 px screen the threshold is 1500 px, so a 1600 px container goes to
        // TOP and a 1500 px one goes to BOTTOM.
        if (draggableContainer.getHeight() > (int) (ScreenUtils.getScreenHeight() * 0.75)) {
            animationQueue.moveTo(PanelAnimator.Anchor.TOP);
        } else {
            animationQueue.moveTo(PanelAnimator.Anchor.BOTTOM);
        }
    }

    public void showDepartureAddressWithCrews() {
        if (mapView != null) {
            if (chatView.getDisplayState() == PanelView.DisplayState.HIDDEN && !this.orderContentView.isMapOverlayShown()) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                // In this state the map takes no user gestures and long press is off.
                touchableMapLayer.setMapUserInteractionEnabled(false);
                touchableMapLayer.setLongPressable(false);
                mapView.refresh();
            } else {
                markersDisplayType = MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only a successful result with request code 422 is passed on. Every other result goes
        // only to super.
        if (resultCode == RESULT_OK && requestCode == 422) {
            handleIncomingIntent(intent);
        }
    }

    /**
     * Back is handled by the first panel that is visible, in this order: order status, crews
     * panel, content panel (closes the chat), chat view. Only when none of them is visible does it
     * fall through to details, editing and leaving the screen.
     */
    @Override
    public void onBackPressed() {
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();
        if (orderStatusView.getDisplayState() == PanelView.DisplayState.VISIBLE) {
            closeOrderStatus();
        } else if (bottomPanelView.getDisplayState() == PanelView.DisplayState.VISIBLE) {
            toggleCrewsPanel(false);
        } else if (contentPanel.getDisplayState() == PanelView.DisplayState.VISIBLE) {
            closeChat();
        } else if (chatView.getDisplayState() == PanelView.DisplayState.VISIBLE) {
            hideChat();
        } else {
            if (orderContentView.isDetailsOpened()) {
                orderContentView.closeDetails();
            } else if (orderContentView.isEditingOrder()) {
                // While editing an order that already has an id, back returns to the status view.
                // An order without an id has not been created yet, so the panel is collapsed
                // instead.
                if (order != null && order.getOrderId() != null) {
                    animateToStatus(createAnimationParams(null), null);
                } else {
                    collapseOrderPanel(null);
                }
            } else {
                if (order != null) {
                    // backPressedAction is set before calling super, so the base class runs
                    // prepareBackNavigation as part of this back press.
                    backPressedAction = orderManager::prepareBackNavigation;
                    super.onBackPressed();
                } else {
                    // With no current order there is nothing to navigate back through, so the
                    // manager state is reset and the screen closes.
                    OrderManager.reset();
                    finish();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setMenuScreen(MenuActivity.Screen.SELECT_CREW_ACTIVITY);

        resolveOrderMode();

        setContentLayout(R.layout.activity_select_crew);

        bindViews();

        initAnimators();

        // Subscriptions are made before the mode check, so they are active even when the launch
        // type dialog is shown instead of the full screen.
        subscribeToOrders();
        subscribeCrewsUpdates();

        observeOrders();

        // With no launch mode, only the crews views are hidden and the launch type dialog is
        // shown. None of the init calls below run, which is why later callbacks check views for
        // null.
        if (this.orderMode == null) {
            hideCrewsViews();

            showLaunchTypeDialog();
            return;
        }

        initAccelerationView();

        initPanels();

        initCrewInfoView();
        initBottomPanel();
        initOrdersButton();
        initMap();
        setupOrderContent();
        initCrewSelection();

        setupBottomContainerForState();
        showReferralWarning();
        resetPinView();

        initLocationButton();
        initTouchInterceptor();
        installRootTouchListener();
        installInterceptTouchListener();
        setupTouchListener();

        checkStartupState();
    }

    @Override
    protected void onDestroy() {
        disposables.e();
        if (this.orderContentView != null) {
            this.orderContentView.release();
        }

        // mapView is nulled after release so that callbacks arriving later skip it through their
        // null checks.
        if (mapView != null) {
            mapView.release();
            mapView = null;
        }

        if (chatView != null) {
            chatView.release();
        }

        com.bumptech.glide.b.d(this).c();

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // After scheduling recreate the method keeps going, so the referral warning and chat
        // visibility are still updated on this instance.
        if (OrderManager.getInstance().isRecreateRequired()) {
            recreate();
        }

        showReferralWarning();
        updateChatVisibility();
    }

    @Override
    protected void onPause() {
        pauseMapAnimations();
        hideMap();
        stopNetworkMonitoring();
        cancelAnimationSubscription();

        // isCrewsUpdating stays true for the whole paused period and is cleared again in onResume.
        this.isCrewsUpdating = true;
        hideSoftKeyboard();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // These run only when onCreate completed full initialization, meaning a launch mode was
        // resolved. The timer and the screen receiver start in every case.
        if (orderMode != null) {
            subscribeToCrewUpdates2();
            updateMenu();
            startNetworkMonitoring();
            updateOrderBadge();
        }

        this.isCrewsUpdating = false;

        startDelayedTimer();

        registerScreenReceiver();
    }

    @Override
    protected void onStart() {
        super.onStart();
        setupScreenHeightListener();
    }

    @Override
    protected void onStop() {
        if (mapView != null) {
            mapView.stop();
        }

        super.onStop();
    }

    public void hideSoftKeyboard() {
        final Window window = getWindow();

        if (window != null) {
            // The window can be null, for example when the activity is not attached, so the soft
            // input mode is set only when it exists.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    public void closeAfterOrderReset() {
        OrderManager.reset();

        saveOrderId();
        PaymentProvider.getInstance().clear();

        // Finishing depends on the mode. The new-order and auto-search modes just finish.
        // RESTORING_EXISTING_ORDER clears the selected crew and returns to MainActivity. Any other
        // mode keeps this screen open. orderMode must be set, since it is dereferenced here.
        if (!this.orderMode.equals(SelectCrewLaunch.Mode.CREATING_NEW_ORDER)
                && !this.orderMode.equals(SelectCrewLaunch.Mode.CREATING_AUTO_SEARCH_ORDER)) {
            if (this.orderMode.equals(SelectCrewLaunch.Mode.RESTORING_EXISTING_ORDER)) {
                OrderManager.getInstance().setSelectedCrew(null);
                MainActivity.start(this);
                finish();
            }
        } else {
            finish();
        }

        // Tracking stops and crewSelected is cleared even after finish(), because finish() does
        // not end this method.
        stopOrderTracking();
        this.crewSelected = false;
    }

    @Override
    public void onLayoutChanged() {
        // contentHeight is captured only outside edit mode, so the taller editing layout never
        // becomes the stored content height.
        if (orderStatusView != null && isOrderMissingDetails()) {
            this.containerHeight = bottomContainer.getHeight();
            if (!this.orderContentView.isInEditMode() && !this.orderContentView.isEditingOrder()) {
                this.contentHeight = this.draggableContainer.getHeight();
            }

            // An expanded status view shows the panel and then collapses intercepted panels;
            // otherwise the panel is hidden and they are expanded.
            if (this.orderStatusView.isExpanded()) {
                showAnimatedPanel(createAnimationParams(null), () -> collapseInterceptedPanels());
            } else {
                hideAnimatedPanel(createAnimationParams(null), () -> expandInterceptedPanels());
            }
        }
    }

    @Override
    public void setMapInteractive(boolean interactive) {
        // Only stores the flag in canShowCrews; no view is changed here.
        canShowCrews = interactive;
    }

    public void loadOrderAndHandle() {
        // The action button is disabled first, so it cannot start a second create request while
        // this one is running.
        disableActionButton();

        b disposable = getGpayTransactionObservable().l(transaction -> OrderManager.getInstance().createOrder().z(g.c.e0.a.b()))
                .e(500L, TimeUnit.MILLISECONDS).r(io.reactivex.android.b.a.a()).z(g.c.e0.a.b())
                .h(response -> handleCreateOrderResponse(response))
                .r(io.reactivex.android.b.a.a()).l(response -> createOrderObservable(response))
                .z(g.c.e0.a.b()).r(io.reactivex.android.b.a.a()).x(this::onOrderCreated, this::onRetryError);
        this.disposables.b(disposable);
    }

    public void enableActionButton() {
        this.orderControlView.setEnabled(true);
        updateOrderBadge();
    }

    // Restarts the app from its launcher activity and kills the current process.
    @Override
    public void restartApp() {
        final PackageManager packageManager = getPackageManager();

        if (packageManager != null) {
            final Intent launchIntent = packageManager.getLaunchIntentForPackage(getPackageName());

            if (launchIntent != null) {
                // exit(0) runs only after the restart task has been started. If there is no
                // package manager or launch intent, nothing happens and the process keeps running.
                startActivity(Intent.makeRestartActivityTask(launchIntent.getComponent()));
                Runtime.getRuntime().exit(0);
            }
        }
    }

    public void loadCrews() {
        // Clearing isCrewSelectionActive lets showAvailableCrewsSelection rebuild the crews list
        // once the new state arrives.
        this.isCrewListUpdating = true;
        this.isCrewSelectionActive = false;

        final b disposable = OrderManager.getInstance().checkCrewAvailability().z(g.c.e0.a.b()).r(io.reactivex.android.b.a.a())
                .e(2000L, TimeUnit.MILLISECONDS).x(this::onCrewStateLoaded, this::onCrewStateError);
        this.disposables.b(disposable);
    }

    public void disableActionButton() {
        this.orderControlView.setEnabled(false);
    }

    public void loadOrderForUpdate() {
        this.isCrewListUpdating = true;
        // Marks the crew list as updating and locks the action button before the order is sent
        // again.
        disableActionButton();

        b disposable = getGpayTransactionObservable().l(transaction -> OrderManager.getInstance().createOrder().z(g.c.e0.a.b()))
                .e(500L, TimeUnit.MILLISECONDS).r(io.reactivex.android.b.a.a())
                .h(response -> handleUpdateOrderResponse(response))
                .z(g.c.e0.a.b()).l(response -> loadCrewsForOrder(response))
                .r(io.reactivex.android.b.a.a()).x(value -> {
                }, this::onOrderUpdateError);
        this.disposables.b(disposable);
    }

    @Override
    public void setActionButtonText(String text) {
        this.actionButton.setText(text);
    }

    @Override
    public void setMainContainerDraggingState(boolean dragging) {
        this.draggableContainer.setInterceptable(dragging);
    }

    public void showOrderUpdating() {
        hideWaitingState();

        if (mapView != null) {
            if (chatView.getDisplayState() == PanelView.DisplayState.HIDDEN && !this.orderContentView.isMapOverlayShown()) {
                touchableMapLayer.setMapUserInteractionEnabled(true);

                final boolean isLongPressable = SettingsProvider.getInstance().isLongPressEnabled();
                touchableMapLayer.setLongPressable(isLongPressable);
                mapView.setMarkersDisplayingType(MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                mapView.refresh();
            } else {
                markersDisplayType = MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
            }
        }

        // On update the crews panel closes unless it is pinned.
        if (bottomPanelView != null && bottomPanelView.getDisplayState() == PanelView.DisplayState.VISIBLE
                && !OrderManager.getInstance().isCrewsPanelPinned()) {
            toggleCrewsPanel(false);
        }

        final Order order = OrderManager.getInstance().getCurrentOrder();

        // The updating state applies only to an order that already has a server id; a null order
        // or id leaves the content state unchanged.
        if ((order != null ? order.getOrderId() : null) != null) {
            if (orderContentView != null) {
                orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
                orderContentView.refresh();
            }
        }
    }

    public void showKey(View v) {
        showKeyboard(v);
    }

    @Override
    public void onGeocodeCompleted() {
        pinView.setGeocodeInProgress(false);
        actionButton.setEnabled(true);

        // Pin state is refreshed after a running pin animation ends. If the pin is not animating,
        // it is not refreshed here.
        if (pinView.isAnimating()) {
            pinView.doAfterAnimation(() -> updatePinState());
        }
    }

    public void exitToMain2() {
        stopOrderTracking();
        PaymentProvider.getInstance().clear();

        // Only RESTORING_EXISTING_ORDER opens MainActivity; every mode finishes this screen.
        if (!orderMode.equals(SelectCrewLaunch.Mode.CREATING_NEW_ORDER)
                && orderMode.equals(SelectCrewLaunch.Mode.RESTORING_EXISTING_ORDER)) {
            OrderManager.getInstance().setSelectedCrew(null);

            MainActivity.start(this);
        }

        finish();
    }

    @Override
    public void onCurrentLocationNeeded() {
        // In DRIVER_LOCATION mode the map shows the driver. In any other mode driver tracking is
        // turned off and the device location is requested instead.
        if (this.contentPanel.getWorkMode() == InfoPanelView.WorkMode.DRIVER_LOCATION) {
            if (this.mapView != null) {
                this.mapView.setMarkersDisplayingType(MarkersDisplayingType.DRIVER_LOCATION);
                this.mapView.refresh();
            }
        } else {
            this.contentPanel.setDriverTracking(false);
            requestCurrentLocation(location -> onCurrentLocationReceived(location), true);
        }
    }

    public void cancelOrderAndExit() {
        stopOrderTracking();

        saveOrderId();
        hideWaitingState();
        // The cancellation is reported before OrderManager.reset, while the order state still
        // exists.
        AnalyticsProvider.getInstance().onOrderCancelled();
        OrderManager.reset();
        PaymentProvider.getInstance().clear();

        // Same mode rule as exitToMain2: MainActivity is started only when restoring an existing
        // order.
        if (!orderMode.equals(SelectCrewLaunch.Mode.CREATING_NEW_ORDER)
                && orderMode.equals(SelectCrewLaunch.Mode.RESTORING_EXISTING_ORDER)) {
            OrderManager.getInstance().setSelectedCrew(null);
            MainActivity.start(this);
        }

        finish();
        this.crewSelected = false;
    }

    @Override
    public void onListTabSelected(ListTab tab) {
        if (this.mapView != null) {
            this.mapView.setSelectedListTab(tab);
            this.mapView.refresh();
        }
    }

    @Override
    public void onAddressSelectionRequested(AddressType addressType,
                    OrderWorkCopy order,
                    Runnable selectWhereOrderOnMap) {
        if (this.mapView != null) {
            // The current marker type is stored in markersDisplayType before switching to
            // ORDER_EDIT, so the type shown before editing is not lost.
            this.markersDisplayType = this.mapView.getMarkersDisplayingType();
            this.mapView.setUpdatedOrderWorkCopy(order);
            this.mapView.setMarkersDisplayingType(MarkersDisplayingType.ORDER_EDIT);
            this.mapView.setAddressTypeToSelectByMoving(addressType);
            this.mapView.refresh();
        }

        if (this.touchableMapLayer != null) {
            this.touchableMapLayer.setMapUserInteractionEnabled(true);
            this.touchableMapLayer.setLongPressable(true);
        }

        if (this.pinView != null) {
            this.pinView.setUpdatedOrderWorkCopy(order);
            updatePinPoint(addressType, order);
            this.pinView.refresh();
        }

        // selectWhereOrderOnMap is passed through createDelayedAction rather than run directly, so
        // it runs as the completion of this animation.
        this.animationQueue.animate(createAnimationParams(null), createDelayedAction(selectWhereOrderOnMap));
    }

    public void exitToMainAndClear() {
        stopOrderTracking();
        OrderManager.getInstance().setSelectedCrew(null);

        MainActivity.start(this);
        finish();
    }

    public void showArrivalAddressWithCrews() {
        hideWaitingState();

        // Arrival state setup is skipped on the first launch.
        if (!this.firstLaunch) {
            initArrivalState();
        }
        if (orderContentView != null) {
            if (bottomPanelView != null && bottomPanelView.getDisplayState() == PanelView.DisplayState.VISIBLE) {
                toggleCrewsPanel(false);
            }

            orderContentView.showArrivalState();
        }
        if (mapView != null) {
            // Bottom padding is applied only when no panel is animating or being dragged.
            if (areAllPanelsIdle()) {
                mapView.setBottomPadding(getBottomInsetHeight());
            }

            if (chatView.getDisplayState() == PanelView.DisplayState.HIDDEN && !this.orderContentView.isMapOverlayShown()) {
                touchableMapLayer.setMapUserInteractionEnabled(true);

                final boolean isLongPressable = SettingsProvider.getInstance().isLongPressEnabled();
                touchableMapLayer.setLongPressable(isLongPressable);
                mapView.setMarkersDisplayingType(MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS);
                mapView.refresh();
            } else {
                markersDisplayType = MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS;
            }
        }
    }

    @Override
    public void onCrewSelected(Crew crew) {
        OrderManager.getInstance().setSelectedCrew(crew);
        if (mapView != null) {
            mapView.refresh();
        }
    }

    public void useCurrentLocation() {
        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(true);
        }

        requestCurrentLocation(location -> updateDriverLocation(location), true);
    }

    public void finishOrder() {
        hideWaitingState();

        if (this.orderContentView != null) {
            this.orderContentView.setOrderState(null);
        }

        stopOrderTracking();
        FinishOrderActivity.start(this);
        finish();
    }

    public void requestCrewsUpdate() {
        if (mapView != null) {
            mapView.setNeedToUpdateCrews(true);
        }
    }

    public void resetCrewsSelection() {
        this.isCrewSelectionActive = false;
        hideWaitingState();

        if (mapView != null) {
            if (chatView.getDisplayState() == PanelView.DisplayState.HIDDEN && !this.orderContentView.isMapOverlayShown()) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                touchableMapLayer.setMapUserInteractionEnabled(false);
                touchableMapLayer.setLongPressable(false);
                mapView.clearSelectedCrew();
                mapView.refresh();
            } else {
                markersDisplayType = MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    public void showAvailableCrewsSelection() {
        // The selection UI is built only after a transition from CREW_UNAVAILABLE; any other
        // previous state returns at once. previousCrewState must be non-null here.
        if (!this.previousCrewState.equals(CrewState.CREW_UNAVAILABLE)) {
            return;
        }

        if (this.orderContentView != null) {
            this.orderContentView.setOrderState(OrderState.SELECTING_AVAILABLE_CREW);
            this.orderContentView.showCrewsTabs();

            // The crews list is rebuilt once per selection session. loadCrews and
            // resetCrewsSelection clear isCrewSelectionActive, which lets the next call rebuild
            // it; repeated calls in between only refresh.
            if (!isCrewSelectionActive) {
                this.isCrewSelectionActive = true;
                this.isCrewListUpdating = false;

                this.orderContentView.resetCrewsList();
                this.orderContentView.setCurrentTabsState(ListTab.NEAREST);
                CrewsProvider.getInstance().setCrewChosen(false);

                this.orderContentView.setListItemSelected(false);

                setMapInteractive(true);

                if (crewListView != null) {
                    addChildView(R.id.select_crew_activity_bottom_container, crewListView);
                }

                List<Crew> crewsList = CrewsProvider.getInstance().getCrews();

                // Three cases: a non-empty list with no chosen crew shows the list, a chosen crew
                // shows its text info, and an empty or null list animates to selection with no
                // completion action.
                if (crewsList != null && !crewsList.isEmpty()) {
                    if (!CrewsProvider.getInstance().hasSelectedCrew()) {
                        animateToCrewsList(createAnimationParams(null), () -> showCrewsList());
                    } else {
                        animateToSelection(createAnimationParams(null), () -> showTextInfo());
                    }
                } else {
                    animateToSelection(createAnimationParams(null), null);
                }
            }

            this.orderContentView.refresh();
        }

        if (this.mapView != null) {
            if (chatView.getDisplayState() == PanelView.DisplayState.HIDDEN && !this.orderContentView.isMapOverlayShown()) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                touchableMapLayer.setMapUserInteractionEnabled(true);

                final boolean isLongPressable = SettingsProvider.getInstance().isLongPressEnabled();
                touchableMapLayer.setLongPressable(isLongPressable);
                mapView.refresh();
            } else {
                markersDisplayType = MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    @Keep
    private enum CrewsChoice {
        AVAILABLE,
        UNAVAILABLE,
        UNKNOWN
    }
}
