package ru.zenrenix.taxophone.view.activities;
import android.location.Location;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import g.c.w.b;
import java.util.List;

import ru.zenrenix.taxophone.domain.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.domain.crews.CrewsManager;
import ru.zenrenix.taxophone.domain.order.OrderManager;
import ru.zenrenix.taxophone.domain.payment.PaymentManager;
import ru.zenrenix.taxophone.domain.roadevents.RoadEventsManager;
import ru.zenrenix.taxophone.domain.route.RouteManager;
import ru.zenrenix.taxophone.domain.user.UserManager;
import ru.zenrenix.taxophone.fragments.dialogs.ChoiceDialog;
import ru.zenrenix.taxophone.fragments.dialogs.ConfirmationDialog;
import ru.zenrenix.taxophone.fragments.dialogs.CrewAvailabilityDialog;
import ru.zenrenix.taxophone.fragments.dialogs.InputDialog;
import ru.zenrenix.taxophone.fragments.dialogs.MessageDialog;
import ru.zenrenix.taxophone.fragments.dialogs.OrderStateDialog;
import ru.zenrenix.taxophone.fragments.dialogs.QuestionDialog;
import ru.zenrenix.taxophone.fragments.dialogs.RoadEventCreationDialog;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderParams;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationParams;
import ru.zenrenix.taxophone.utils.animation_utils.FadeAnimations;
import ru.zenrenix.taxophone.utils.animation_utils.PanelAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ViewSizeUtils;
import ru.zenrenix.taxophone.view.activities.mode.OrderMode;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.SlidingPanelView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.model.AnimatingState;
import ru.zenrenix.taxophone.view.view.model.MapMarker;
import ru.zenrenix.taxophone.view.view.model.MapPoint;
import ru.zenrenix.taxophone.view.view.model.MarkersDisplayingType;
import ru.zenrenix.taxophone.view.view.model.OrderState;
import ru.zenrenix.taxophone.view.view.select_crew.BottomPanelView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewListView;
import ru.zenrenix.taxophone.view.view.select_crew.DestinationView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportListener;

public class SelectCrewActivity extends BaseActivity implements CrewListView.Listener, OrderContentView.Listener,
        BaseMapView.Listener, MapViewTouchableLayer.Listener, OrderControlView.Listener, SlidingPanelView.Listener,
        BottomPanelView.Listener, BottomPanelView.ActionListener, ConfirmationDialog.Listener, QuestionDialog.Listener,
        RoadEventCreationDialog.Listener, ChoiceDialog.Listener, MessageDialog.Listener, InputDialog.Listener,
        ChatView.Listener, DestinationView.Listener, SpecialTransportListener {

    private static boolean chatEnabled;
    private static OrdersHistoryActivity.HistoryEntry pendingHistoryEntry;
    private ViewGroup bottomContainer;
    private boolean isOrderCanceling;
    private OrderContentView orderContentView;
    private CrewListView crewListView;
    private OrderControlView orderControlView;
    private SlidingPanelView orderStatusView;
    private BottomPanelView bottomPanelView;
    private String currentOrderState;
    private ChatView chatView;
    private DestinationView contentPanel;
    private BaseMapView mapView;
    private MapViewTouchableLayer touchableMapLayer;
    private View crewsPanelView;
    private PanelAnimator animationQueue;
    private TextView lowerHintView;
    private float savedAlpha;
    private Button actionButton;
    private PinView pinView;
    private boolean isDragInitiated;
    private View bottomDivider;
    private boolean isDragEnabled;
    private TabLayout tabLayout;
    private ViewGroup mapContainer;
    private View dividerView;
    private boolean isInitialized;
    private TextView badgeCountText;
    private OrderMode orderMode;
    private ViewGroup.LayoutParams originalLayoutParams;
    private boolean hintsShown;
    private boolean addressChanging;
    private boolean isCrewSelectionActive;
    private Snackbar errorSnackbar;
    private int containerHeight;
    private boolean crewStateSubscribed;
    private int contentHeight;
    private OrderStateDialog orderStateHolder;
    private b orderDisposable;
    private CrewAvailabilityDialog crewAvailabilityDialog;
    private b animationSubscription;
    private b orderSubscription;
    private b crewSubscription;
    private boolean crewSelected;
    private int lastKnownCount;
    private int measuredContainerHeight;
    private boolean isCrewsUpdating;
    private float downTouchX;
    private boolean autoSearchActive;
    private MarkersDisplayingType markersDisplayType;
    private boolean interceptableState;
    private boolean chatAvailable;
    private ViewGroup draggableContainer;
    private InterceptableFrameLayout interceptLayout;
    private final g.c.w.a disposables = new g.c.w.a();
    private final g.c.w.a disposables2 = new g.c.w.a();
    private boolean isLayoutPending = true;
    private boolean ignoreTouch = false;
    private boolean ignoreTouchSecondary = false;
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;

    @Override
    public void onRoadEventSelected(MapPoint roadEvent) {
        // A road event without coordinates is ignored entirely. With coordinates, OrderManager is
        // updated even when the panel update below is skipped.
        if ((roadEvent != null) && roadEvent.hasCoordinates()) {
            Location selectedLocation = new Location("");
            selectedLocation.setLatitude(roadEvent.getLatitude());
            selectedLocation.setLongitude(roadEvent.getLongitude());
            OrderManager.getInstance().setDestinationLocation(selectedLocation);
            if (contentPanel != null && !isOrderCanceling) {
                contentPanel.setLocation(selectedLocation);
                contentPanel.setFinishButtonEnabled(true);
            }
        }
    }

    @Override
    public void refreshOrderAmount() {
        Order order = OrderManager.getInstance().getOrder();
        if (order != null) {

            b disposable = PaymentManager.getInstance()
                    .getOrderCost(order.getId())
                    .z(g.c.e0.a.b())
                    .r(io.reactivex.android.b.a.a())
                    .x(this::updateAmount, this::handleCrewError);

            disposables.b(disposable);
        }
    }

    @Override
    public void onEventIgnored() {
    }

    @Override
    public void setSoftInputResize() {
        Window window = getWindow();

        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public void onBottomPanelHidden() {
        resetBackground();
        animationQueue.animateHide(createAnimationParams(null), this::hideDetailInfo);
    }

    public TabLayout getTabLayout() {
        return this.tabLayout;
    }

    @Override
    public void onOrderClosed() {
        clearOrderSession();

        // The restore flag is read after the session is cleared and written back at the end. The
        // route clear and saveOrderId in between therefore cannot leave it changed.
        boolean isReorderingEnabled = UserManager.getInstance().isRestoreEnabled();
        RouteManager.getInstance().clear();
        saveOrderId();

        // Only a restored order sends the user back to MainActivity, and the selected crew is
        // dropped first. Every mode finishes the activity.
        boolean isManualMode = orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER);
        if (isManualMode) {
            OrderManager.getInstance().setSelectedCrew(null);
            MainActivity.start(this);
        }

        UserManager.getInstance().setRestoreEnabled(isReorderingEnabled);
        finish();
    }

    @Override
    public void onMapLongPress(MotionEvent event) {
        boolean canCreateRoadEvent = RoadEventsManager.getInstance().isEnabled();
        if (canCreateRoadEvent) {
            MapPoint roadEvent = mapView.getPointAt(event.getX(), event.getY());
            RoadEventCreationDialog dialog = new RoadEventCreationDialog();
            dialog.setListener(this);
            dialog.setRoadEvent(roadEvent);
            dialog.show(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
        }
    }

    @Override
    public void onPanelsReset() {
        cancelAnimationSubscription();
        resetPanels();
    }

    @Override
    public void setTabLayoutVisible(boolean visible) {
        tabLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onIdle() {
    }

    @Override
    public boolean shouldHandleError(Throwable throwable) {
        return handleError(throwable);
    }

    @Override
    public void refreshOrderState() {
        OrderManager orderManager = OrderManager.getInstance();
        // A refresh happens either when there are changes and the manager allows an update, or
        // when acceleration is possible, even with no changes.
        boolean shouldRefresh = (orderManager.hasChanges(OrderParams.ChangeType.ALL) && orderManager.canUpdate())
                || canAccelerateOrder();
        if (shouldRefresh) {
            // This is captured before the update is started, so the result handler sees whether
            // addresses had changed at request time.
            boolean isSummaryMode = orderManager.hasChanges(OrderParams.ChangeType.ADDRESSES);
            orderContentView.setOrderUpdating(true);

            orderContentView.setOrderUpdatedNow(true);

            cancelFirstSubscription();
            if (canAccelerateOrder()) {
                reportAcceleration();
            }

            b disposable = orderManager.updateOrder()
                    .z(g.c.e0.a.b())
                    .r(io.reactivex.android.b.a.a())
                    .x(update -> handleOrderStateUpdate(isSummaryMode, orderManager, update), this::handleOrderError);

            disposables.b(disposable);
        }
    }

    public void onMapReady() {
        if (chatView != null) {
            // Heights are sampled here, before any resize, so they hold the pre-chat sizes.
            // chatEnabled is static, so its value is shared by every instance of this activity.
            containerHeight = bottomContainer.getHeight();
            contentHeight = interceptLayout.getHeight();

            if (chatEnabled) {
                resizeOrderContainer();
                expandChatToFullscreen();
            } else {
                startChatExpandAnimation(createAnimationParams(null), () -> expandChatToFullscreen());
            }
        }
    }

    @Override
    public void onChatClosed() {
        if (!orderContentView.isCrewListHidden()) {
            crewsPanelView.setVisibility(View.VISIBLE);
        }
        // The container gets back the layout params kept in originalLayoutParams before the chat
        // hide animation starts.
        bottomContainer.setLayoutParams(originalLayoutParams);
        bottomContainer.requestLayout();
        chatView.setDisplayState(SlidingPanelView.DisplayState.HIDDEN);
        animateChatHide(createAnimationParams(null), () -> onChatHideFinished());
        // Controls and hints are restored only while an order is active.
        if (OrderManager.getInstance().isOrderActive()) {
            setControlsVisible(true);
            setHintsVisible(true);
        }
    }

    @Override
    public void setActionButton(boolean state, Runnable onActionClick) {
        actionButton.setVisibility(state ? View.VISIBLE : View.GONE);
        if (onActionClick != null) {
            actionButton.setOnClickListener(view -> onOrderAction(onActionClick, view));
        } else {
            actionButton.setOnClickListener(null);
        }
        // Hiding the button also triggers an order refresh. Showing it does not.
        if (!state) {
            refreshOrderState();
        }
    }

    public void onHistoryEntry(OrdersHistoryActivity.HistoryEntry entry) {
        animateCollapseTransition(createAnimationParams(null), () -> hideChatWithCallback(entry));
    }

    @Override
    public void onOrderDisabled() {
        actionButton.setEnabled(false);
    }

    @Override
    public void onPanelExpanded() {
    }

    @Override
    public void onMapTouch(MotionEvent event) {
        // The touch is forwarded to the map container before any local handling, so the map
        // receives every action, including ones ignored below.
        mapContainer.dispatchTouchEvent(event);
        // isOrderCanceling stays true from ACTION_DOWN until an ACTION_UP arrives. While it is
        // set, onRoadEventSelected still stores the destination but leaves contentPanel untouched.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isOrderCanceling = true;

            if (contentPanel != null && chatView.getDisplayState() == SlidingPanelView.DisplayState.VISIBLE) {
                contentPanel.setFinishButtonEnabled(false);
            }
            if (orderDisposable != null && !orderDisposable.h()) {
                orderDisposable.k();
            }

            mapView.setUserInteracted(true);

            if (orderContentView != null && orderContentView.isPickingAddress()) {
                if (mapView != null) {
                    mapView.setCanGeocodeFromMapPosition(true);
                    // Progress is only started when no geocode is already running, so repeated
                    // touches during one geocode do not restart it.
                    if (pinView != null && !pinView.isGeocodeInProgress()) {
                        pinView.setGeocodeInProgress(true);
                        pinView.showProgress(true);
                    }
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            isOrderCanceling = false;
            onMapTouchFinished();
        }
    }

    @Override
    public void startPreliminaryCalculation(OrderParams orderParams) {
        OrderManager orderManager = OrderManager.getInstance();
        if (orderManager.canCalculate()) {
            if (null != orderContentView) {
                orderContentView.setCalculating(true);
            }
            b disposable = orderManager.calculatePreliminary(orderParams)
                    .z(g.c.e0.a.b())
                    .r(io.reactivex.android.b.a.a())
                    .x(this::finishPreliminaryCalculation, this::handleCalculationError);

            disposables.b(disposable);
        }
    }

    @Override
    public void setTransparentBackground() {
        interceptLayout.setBackgroundColor(ContextCompat.getColor(this,
                android.R.color.transparent));
        orderContentView.setBackgroundColor(ContextCompat.getColor(this,
                android.R.color.transparent));
    }

    @Override
    public void onExpandFinished() {
        // The block runs once per time isInitialized is set, because the flag is cleared first.
        // isLayoutPending is cleared on every call, including calls that skip the block.
        if (isInitialized) {
            isInitialized = false;

            orderContentView.restoreState();

            if (orderContentView.hasOrder()) {
                if (orderContentView.isSelectingCrew()) {
                    orderContentView.setAnimatingContainerState(AnimatingState.SELECTION);
                    orderContentView.showSelection();
                } else {
                    orderContentView.setAnimatingContainerState(AnimatingState.STATUS);
                    orderContentView.showStatus();
                }
            } else {
                orderContentView.setAnimatingContainerState(AnimatingState.COLLAPSED);
                orderContentView.showCollapsed();
            }

            orderContentView.updateLayout();
            orderContentView.refresh();

            // A zero or negative height leaves the intercept layout at its current size.
            int statusHeight = getPanelHeightForState();
            if (statusHeight > 0) {
                ViewSizeUtils.setHeight(interceptLayout, statusHeight);
            }

            AnimationParams params = createAnimationParams(null);

            if (null != params.fadeView) {
                params.fadeView.animate().alpha(1f).setDuration(150).start();
            }

            boolean statusVisible = orderStatusView.getDisplayState() == SlidingPanelView.DisplayState.VISIBLE;
            boolean actionVisible = bottomPanelView.getDisplayState() == SlidingPanelView.DisplayState.VISIBLE;

            // If the status or action panel was showing, the content view is moved back into the
            // intercept layout and both panels are marked hidden without animation.
            if (statusVisible || actionVisible) {
                ViewSizeUtils.setHeight(bottomContainer, containerHeight);
                bottomContainer.setVisibility(View.VISIBLE);
                orderContentView.setVisibility(View.VISIBLE);
                attachToContainer(interceptLayout, orderContentView);
                orderStatusView.setDisplayState(SlidingPanelView.DisplayState.HIDDEN);
                bottomPanelView.setDisplayState(SlidingPanelView.DisplayState.HIDDEN);
            }

            crewListView.setActiveOrder(hasActiveOrderState());
            ignoreTouch = false;
            crewsPanelView.animate().alpha(0f).setDuration(150).withEndAction(() -> hideMapPlaceholder()).start();
            actionButton.setVisibility(View.GONE);
            orderControlView.collapse();
            tabLayout.setVisibility(View.GONE);

            // A hidden draggable container reappears with its height set to the corner radius
            // dimension and full alpha.
            if (draggableContainer.getVisibility() == View.GONE) {
                int corner = (int) getResources()
                        .getDimension(ru.zenrenix.taxophone.R.dimen.main_screen_default_corner_radius);
                ViewSizeUtils.setHeight(draggableContainer, corner);
                draggableContainer.setAlpha(1f);
                draggableContainer.setVisibility(View.VISIBLE);
            }
            if (bottomContainer.getVisibility() == View.GONE) {
                resetOrderPanelState();
            }
        }

        isLayoutPending = false;
    }

    @Override
    public void setInterceptable(boolean fromPanel, boolean fromChat) {
        ignoreTouch = fromPanel;
        ignoreTouchSecondary = fromChat;
        // The layout intercepts touches while either the panel or the chat asks for it. Clearing
        // one flag is not enough.
        interceptLayout.setInterceptable(this.ignoreTouchSecondary || this.ignoreTouch);
    }

    @Override
    public void onPanelCollapsed() {
    }

    @Override
    public void onChatButtonClicked() {
        // Without chat for the order, this button falls back to the auto-search flow.
        boolean hasChat = OrderManager.getInstance().isChatEnabled();
        if (hasChat) {
            orderContentView.prepareForChat();
            showChatPanel();
        } else {
            onAutoSearchClicked();
        }
    }

    @Override
    public void onOrderStateUpdated() {
        boolean noStatusVisible = orderControlView != null &&
                bottomPanelView.getDisplayState() != SlidingPanelView.DisplayState.VISIBLE &&
                chatView.getDisplayState() != SlidingPanelView.DisplayState.VISIBLE;

        // Content is swapped to the control view only when neither the bottom panel nor the chat
        // is visible and chat mode is off.
        if (noStatusVisible && !chatEnabled) {
            replaceContainerContent(ru.zenrenix.taxophone.R.id.select_crew_activity_bottom_container, orderControlView);
        }

        Order order = OrderManager.getInstance().getOrder();
        boolean isSpecialTransport = order != null && order.getSpecialTransportState() != null;

        // An order carrying a special transport state is forced back into the updating state on
        // every state update.
        if (isSpecialTransport && orderContentView != null) {
            orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
            orderContentView.refresh();
        }
    }

    @Override
    public void onOrderFinished() {
        OrderManager.reset();
        RouteManager.getInstance().clear();
        clearOrderSession();
        // CREATING_NEW_ORDER finishes directly and RESTORING_EXISTING_ORDER also goes back to
        // MainActivity. Any other mode returns early, leaving the activity open after the manager
        // and route are reset.
        boolean isCurrentMode = orderMode.equals(OrderMode.CREATING_NEW_ORDER);
        if (!isCurrentMode) {
            boolean isManualMode = orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER);
            if (!isManualMode) {
                return;
            }
            OrderManager.getInstance().setSelectedCrew(null);
            MainActivity.start(this);
        }
        finish();
    }

    @Override
    public void onError() {
        clearOrderSession();
        RouteManager.getInstance().clear();

        // crewSelected is cleared on every path. finish() does not end this method, so the
        // assignment after it still runs. Modes other than the three named ones clear state but do
        // not finish.
        boolean isCurrentMode = orderMode.equals(OrderMode.CREATING_NEW_ORDER);
        if (isCurrentMode) {
            finish();
            crewSelected = false;
            return;
        }

        boolean isManualMode = orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER);
        if (isManualMode) {
            OrderManager.getInstance().setSelectedCrew(null);
            MainActivity.start(this);
            finish();
            crewSelected = false;
            return;
        }

        boolean isAutoSearchMode = orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER);
        if (isAutoSearchMode) {
            finish();
        }
        crewSelected = false;
    }

    @Override
    public void onOrderRequested() {
        // The state name is built before the request starts, so it reflects the state at request
        // time.
        currentOrderState = buildOrderStateName();

        b disposable = OrderManager.getInstance().createOrder()
                .B(g.c.e0.a.b())
                .d(g.c.b.h(this::buildGpayCompletable))
                .s(io.reactivex.android.b.a.a()).B(g.c.e0.a.b())
                .z(this::onOrderCompleted, this::handleFinishOrderError);

        disposables.b(disposable);
    }

    @Override
    public void onAutoSearchClicked() {
        // From the expanded or selection state, the panel is collapsed first and the auto-search
        // state is shown once collapsing completes.
        if (orderContentView.getAnimatingState() == AnimatingState.EXPANDED
                || orderContentView.getAnimatingState() == AnimatingState.SELECTION) {
            collapseOrderPanel(() -> showAutoSearchState());
        } else {
            showAutoSearchState();
        }
    }

    @Override
    public void onTouchTap(MotionEvent event) {
        // Replays the event as a full tap: a down followed by an up.
        event.setAction(MotionEvent.ACTION_DOWN);
        dispatchTouchToPanel(event);
        // The same event object is reused for both calls, so when this returns its action is left
        // as ACTION_UP for the caller.
        event.setAction(MotionEvent.ACTION_UP);
        dispatchTouchToPanel(event);
    }

    @Override
    public void onCancelOrderRequested(OrderControlView.SuccessCallback callback, OrderControlView.ErrorCallback error) {
        b disposable = PaymentManager.getInstance().cancel()
                .B(g.c.e0.a.b())
                .s(io.reactivex.android.b.a.a()).z(
                        () -> {
                            // Both callbacks are optional. A null one means the outcome is simply
                            // not reported.
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        },
                        err -> {
                            if (error != null) {
                                error.onError(err);
                            }
                        });
        disposables.b(disposable);
    }

    @Override
    public void setTopDividerVisible(boolean visible) {
        if (orderControlView != null) {
            // The divider is the inverse of the panel: fully transparent when expanded and at half
            // alpha when collapsed.
            if (visible) {
                orderControlView.expand();
                orderControlView.topDivider.setAlpha(0f);
            } else {
                orderControlView.collapse();
                orderControlView.topDivider.setAlpha(0.5f);
            }
        }
    }

    @Override
    public void setSoftInputPan() {
        Window window = getWindow();
        if (window != null) window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onOrderPanelHide(Runnable callback) {
        // Geocoding from both the current and the map position is turned off before the panel
        // hides.
        if (null != mapView) {
            mapView.stopAnimations();
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
        }

        FadeAnimations.setVisible(pinView, false, null);
        FadeAnimations.setVisible(bottomDivider, false, null);
        animationQueue.animateOrderPanelHide(createAnimationParams(null), createImmediateAction(callback));
    }

    @Override
    public void updateBackgroundState(boolean cityBackground) {
        AnimationParams animationParameters = createAnimationParams(null);
        animationParameters.showCityBackground = cityBackground;
        animationQueue.animateBackground(animationParameters, this::resetBackground);
    }

    @Override
    public void onChatMessage(String message) {
        UserManager userManager = UserManager.getInstance();
        // A message is silently dropped unless chat is enabled in settings, the text is non-empty,
        // an order exists and a non-empty chat id is found for it.
        if (!userManager.getSettings().isChatEnabled()) {
            return;
        }
        if (message == null || TextUtils.isEmpty(message)) {
            return;
        }
        Order order = OrderManager.getInstance().getOrder();
        if (null == order) {
            return;
        }

        String chatId = userManager.getChatId(order.getId());

        if (chatId != null && !TextUtils.isEmpty(chatId)) {
            b disposable = userManager.sendChatMessage(chatId, message)
                    .z(g.c.e0.a.b())
                    .r(io.reactivex.android.b.a.a())
                    .x(result -> {}, this::handlePaymentFailure);
            disposables2.b(disposable);
        }
    }

    public void resetBackground() {
        interceptLayout.setBackgroundColor(ContextCompat.getColor(this,
                ru.zenrenix.taxophone.R.color.white));
        orderContentView.setBackgroundColor(ContextCompat.getColor(this,
                ru.zenrenix.taxophone.R.color.white));
    }

    public void onAutoSearchStarted() {
        CrewsManager crewsManager = CrewsManager.getInstance();
        if (mapView != null) {
            // While the chat is visible or an overlay is shown, the ripple type is only remembered
            // in markersDisplayType instead of being applied to the map.
            if (chatView.getDisplayState() == SlidingPanelView.DisplayState.HIDDEN && !orderContentView.isOverlayShown()) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.RIPPLE_ANIMATION);
                touchableMapLayer.setMapUserInteractionEnabled(false);
                touchableMapLayer.setLongPressable(false);
                if (hasBottomPanel()) {
                    mapView.setBottomPadding(getMapBottomPadding());
                }
                mapView.redraw();
            } else {
                markersDisplayType = MarkersDisplayingType.RIPPLE_ANIMATION;
            }
        }
        if (orderContentView != null) {
            orderContentView.setOrderState(OrderState.ORDER_AUTO_SEARCH);
            orderContentView.refresh();
        }
        // The auto-search panel appears only when the content is not collapsed, no details or
        // options are showing, neither bottom panel is visible, and auto-search is off or there
        // are no crews.
        if (orderContentView != null && orderContentView.getAnimatingState() != AnimatingState.COLLAPSED
                && !orderContentView.isShowingDetails() && !orderContentView.isShowingOptions()) {
            boolean statusVisible = orderStatusView.getDisplayState() == SlidingPanelView.DisplayState.VISIBLE;
            if (!statusVisible && bottomPanelView.getDisplayState() != SlidingPanelView.DisplayState.VISIBLE
                    && (!crewsManager.isAutoSearchEnabled() || !crewsManager.hasCrews())) {
                showAutoSearchPanel();
            }
        }
    }

    @Override
    public void onOrderCallback(OrderControlView.SuccessCallback callback, OrderControlView.ErrorCallback error) {
        currentOrderState = buildOrderStateName();

        b disposable = OrderManager.getInstance().confirmOrder()
                .B(g.c.e0.a.b())
                .d(g.c.b.h(this::buildGpayCompletable))
                .s(io.reactivex.android.b.a.a()).B(g.c.e0.a.b())
                .z(() -> cancelOrderFlow(callback), err -> onOrderActionError(error, err));

        disposables.b(disposable);
    }

    @Override
    public void onCrewSelected(MapMarker crewResult) {
        List<Crew> crews = CrewsManager.getInstance().getCrews();
        // A null or empty crew list skips selection, but the road event check below still runs.
        if (crews != null && !crews.isEmpty()) {
            if (crewResult != null) {
                Integer crewId = crewResult.getId();
                // Only positive ids are matched against the crew list. The comparison unboxes
                // crewId, which is why the null check comes first. The loop does not stop at the
                // first match, so each crew sharing the id repeats the selection, the animation
                // and both analytics calls.
                if (crewId != null && crewResult.getId() > 0) {
                    for (Crew crew : crews) {
                        if (crew != null && crew.getId() == crewId) {
                            orderContentView.setListItemSelected(true);
                            OrderManager.getInstance().setSelectedCrew(crew);
                            crewListView.refreshSelection();
                            orderContentView.updateSelectedCrew();
                            orderContentView.refresh();
                            mapView.redraw();
                            crewSelected = true;
                            animateToSelection(createAnimationParams(null), null);

                            AnalyticsManager.getInstance().logCrewSelected();
                            sendCrewSelectOnMapEvent();
                        }
                    }
                }
            }
        }

        // This check runs whether or not a crew matched above. An id of -105 can never reach the
        // loop body, because the loop requires an id above zero, so this branch and the selection
        // are exclusive.
        if (!RoadEventsManager.getInstance().getRoadEventTypes().isEmpty()) {
            if ((crewResult != null) && (crewResult.getId() == -105) && RoadEventsManager.getInstance().isEnabled()) {
                onCrewSelectionFailed(crewResult);
            }
        }
    }

    @Override
    protected void onInternetUnavailable() {
        if (chatView != null) {
            chatView.setInternetAvailable(false);
        }
        if (!isOfflineDialogShown()) {
            showOfflineDialog();
        }
    }

    public void finishOrder() {
        saveOrderId();
        AnalyticsManager.getInstance().logOrderFinished();
        OrderManager.reset();
        RouteManager.getInstance().clear();
        UserManager.getInstance().setRestoreEnabled(true);

        // Unlike onError, only the restoring mode clears the order session here.
        // setRestoreEnabled(true) is applied before any branch, so it holds for every mode.
        boolean isCurrentMode = orderMode.equals(OrderMode.CREATING_NEW_ORDER);
        if (!isCurrentMode) {
            if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
                OrderManager.getInstance().setSelectedCrew(null);
                clearOrderSession();
                MainActivity.start(this);
                finish();
            } else if (orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
                finish();
            }
        } else {
            finish();
        }
        crewSelected = false;
    }

    @Override
    public void onResumeView() {
        // The chat is closed before its messages are reloaded from OrderManager.
        closeChat();
        if (null != chatView) {
            chatView.setMessages(OrderManager.getInstance().getChatMessages());
        }
    }
}
