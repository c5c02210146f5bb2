package ru.zenrenix.taxophone.view.activities;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import g.c.f_2;
import g.c.w.b;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.logging.Logger;
import ru.zenrenix.taxophone.core.orders.OrderManager;
import ru.zenrenix.taxophone.core.settings.SettingsManager;
import ru.zenrenix.taxophone.core.updates.UpdateManager;
import ru.zenrenix.taxophone.fragments.dialogs.ActionDialog;
import ru.zenrenix.taxophone.fragments.dialogs.ChoiceDialog;
import ru.zenrenix.taxophone.fragments.dialogs.ConfirmDialog;
import ru.zenrenix.taxophone.fragments.dialogs.InfoDialog;
import ru.zenrenix.taxophone.fragments.dialogs.MessageDialog;
import ru.zenrenix.taxophone.fragments.dialogs.OptionsDialog;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderOptions;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationParams;
import ru.zenrenix.taxophone.utils.animation_utils.ViewSizeUtils;
import ru.zenrenix.taxophone.view.view.PanelView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.SwipeDetector;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.map.maps.TaxiMapView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewListView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewPanelView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportStateListener;
import ru.zenrenix.taxophone.view.view.states.AnimatingState;
import ru.zenrenix.taxophone.view.view.states.OrderState;

/**
 * Screen for choosing a crew and following an order on the map. It routes touches between the
 * draggable sheet and the content, maps server order states to OrderState, and pads the map to the
 * height of the bottom views.
 */
public class SelectCrewActivity extends BaseMapActivity implements CrewListView.Listener, OrderContentView.Listener,
        TaxiMapView.Listener, MapViewTouchableLayer.TouchListener, CrewInfoView.Listener,
        OrderControlView.Listener, PanelView.Listener, CrewPanelView.Listener, CrewPanelView.Callback,
        ActionDialog.Listener, MessageDialog.Listener, OptionsDialog.Listener, ConfirmDialog.Listener,
        ChatView.Listener, InfoDialog.Listener, ChoiceDialog.Listener, SpecialTransportStateListener {

    @Keep
    private enum CrewsChoice {
        AVAILABLE, UNAVAILABLE, UNKNOWN
    }

    private static boolean isRunning;

    // Views
    private ViewGroup rootContainer;
    private ViewGroup draggableContainer;
    private ViewGroup bottomContainer;
    private InterceptableFrameLayout interceptLayout;
    private PanelView orderStatusView;
    private ChatView chatView;
    private OrderContentView orderContentView;
    private OrderControlView orderControlView;
    private CrewPanelView bottomPanelView;
    private TaxiMapView mapView;
    private CrewListView crewListView;
    private SwipeDetector touchInterceptor;
    private View crewsPanelView;
    private TextView requirementsCountView;

    private boolean initialShowDone;
    private boolean deferredShowDone;
    // Disposables
    private final g.c.w.a disposables2 = new g.c.w.a();

    // Touch / drag state
    private boolean isDragEnabled;
    private SwipeDetector.Direction bottomSheetState;
    private float downTouchY;
    private float downTouchX;
    private boolean addressChanging;
    private boolean ignoreTouch = false;
    private boolean ignoreTouchSecondary = false;

    // Order state
    private ScreenModes.OrderMode orderMode;
    private b orderDisposable;
    private int containerHeight;
    private int contentHeight;
    private int lastKnownCount;
    private int measuredContainerHeight;
    private boolean isLayoutPending;

    // Crew state
    private OrderState currentCrewState;
    private OrderState previousCrewState;
    private boolean autoSearchActive;
    private boolean isCrewSelectionActive;
    private boolean addressChosen;
    private boolean isCrewsAssigned;
    private boolean isCrewsUpdating;
    private boolean crewsRefreshPending;
    private boolean isCrewListUpdating;
    private boolean crewStateSubscribed;
    /**
     * Starts as UNKNOWN so that checkCrewAvailability reads the settings on its first call.
     */
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;

    // ========== Order state machine ==========

    private void setCrewState(OrderState state) {
        previousCrewState = currentCrewState;
        currentCrewState = state;
    }

    // ========== Crew state handling ==========

    private void checkCrewAvailability() {
        // Settings are read only once. Later calls reuse the cached choice even if the settings
        // change.
        if (crewsChoice == CrewsChoice.UNKNOWN) {
            SettingsManager settings = SettingsManager.getInstance();
            boolean crewsEnabled = settings.isCrewChoiceEnabled() && settings.hasAvailableCrews();
            crewsChoice = crewsEnabled ? CrewsChoice.AVAILABLE : CrewsChoice.UNAVAILABLE;
        }

        // Runs on every call while crews are unavailable, not just the first one.
        if (crewsChoice == CrewsChoice.UNAVAILABLE) {
            applyConstraintsForMode();
        }
    }

    private void resetOrderState2() {
        // Apart from restoring an existing order, updates are restarted and the state is asked for
        // again after 2 seconds. A restored order goes straight to waiting for arrival at the
        // departure address.
        if (orderMode != ScreenModes.OrderMode.RESTORING_EXISTING_ORDER) {
            if (orderControlView != null) {
                orderControlView.showWaiting();
            }
            OrderManager.getInstance().resetUpdates();
            UpdateManager.getInstance().restart();
            // The no-argument Handler binds to the calling thread's Looper, so this must be called
            // from a thread that has one.
            new Handler().postDelayed(this::onOrderStateRetry, 2000L);
        } else {
            setCrewState(OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
            handleOrderState();
        }
        isCrewSelectionActive = false;
    }

    private void clearCurrentOrder() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            OrderManager.getInstance().removeOrder(order.getId());
        }
    }

    /**
     * Returns null when there is no current crew.
     */
    private String getCurrentCrewId() {
        Crew crew = getCurrentCrew();
        if (crew == null) {
            return null;
        }
        return crew.getId();
    }

    // ========== Layout helpers ==========

    private int getBottomInsetHeight() {
        return getBottomViewsHeight();
    }

    private int getBottomViewsHeight() {
        return ViewSizeUtils.getFullHeight(interceptLayout)
                + ViewSizeUtils.getFullHeight(bottomContainer)
                + ViewSizeUtils.getFullHeight(draggableContainer);
    }

    /**
     * Sheet offset from the measured root height. For example, root 1800, padding 100, radius 20
     * and panel 300 give 1380 with rounded corners and 1360 without. Rounded corners cancel out
     * the radius subtraction. Before layout the measured heights are 0.
     */
    private int computeSheetTranslation() {
        int cardPadding = (int) getResources().getDimension(R.dimen.header_view_height_small);
        int borderRadius = (int) getResources().getDimension(
                R.dimen.main_screen_default_corner_radius);

        int crewPanelHeight;
        // The control view's height is used while it is attached to the window. Otherwise the crew
        // list's height is used.
        if (orderControlView.isAttachedToWindow()) {
            crewPanelHeight = orderControlView.getHeight();
        } else {
            crewPanelHeight = crewListView.getHeight();
        }

        int cornerCorrection = orderContentView.hasRoundedCorners() ? borderRadius : 0;

        return rootContainer.getMeasuredHeight()
                - cardPadding
                - borderRadius
                - crewPanelHeight
                + cornerCorrection;
    }

    // ========== Chat ==========

    private void updateMessageCounter(boolean includeSelected) {
        int unreadCount;
        // The unread count is computed only when an order exists. The assignment inside the
        // condition keeps it for setText below.
        if (OrderManager.getInstance().hasOrder() && (unreadCount = getUnreadChatCount(includeSelected)) > 0) {
            // Vibrates only when the counter goes from empty to non-empty and the chat is not
            // showing. Later increases while the counter is already visible do not vibrate again.
            if (orderControlView.getMsgCount().getText() == null
                    || orderControlView.getMsgCount().getText().toString().isEmpty()) {
                if (chatView != null && chatView.getDisplayState() != PanelView.DisplayState.VISIBLE) {
                    vibrateShort();
                }
            }
            orderControlView.getMsgCount().setText(String.valueOf(unreadCount));
            orderControlView.getMsgCount().setVisibility(View.VISIBLE);
        } else {
            // Clearing the text re-arms the vibration for the next unread message. INVISIBLE keeps
            // the badge's layout space.
            orderControlView.getMsgCount().setText(null);
            orderControlView.getMsgCount().setVisibility(View.INVISIBLE);
        }
    }

    private void updateChatIcon(boolean includeSelected) {
        if (OrderManager.getInstance().hasOrder()) {
            Drawable iconWithoutCounter = BitmapUtils.getDrawable(R.drawable.ic_chat_without_counter);
            Drawable iconWithCounter = BitmapUtils.getDrawable(R.drawable.ic_chat_with_counter);
            if (getUnreadChatCount(includeSelected) > 0) {
                orderControlView.setChatIcon(iconWithCounter);
            } else {
                orderControlView.setChatIcon(iconWithoutCounter);
            }
        }
    }

    // ========== Animation ==========

    private AnimationParams createAnimationParams(MotionEvent event) {
        OrderManager engine = OrderManager.getInstance();
        Order order = engine.getCurrentOrder();
        OrderOptions orderInfo = engine.getOrderOptions();
        AnimationParams q = new AnimationParams();
        q.rootView = rootContainer;
        q.draggableView = draggableContainer;
        q.interceptLayout = interceptLayout;
        q.bottomView = bottomContainer;
        q.panelView = crewsPanelView;
        q.motionEvent = event;
        q.contentView = orderContentView;
        q.hasOrder = order != null;
        q.specialTransport = engine.isSpecialTransportOrder()
                || (orderInfo != null && orderInfo.getSpecialTransport() != null);
        PanelView.DisplayState statusState = orderStatusView.getDisplayState();
        // Fading priority: the status view if it is visible, then the bottom panel, otherwise the
        // view the content view supplies.
        q.alphaView = statusState == PanelView.DisplayState.VISIBLE
                ? orderStatusView
                : bottomPanelView.getDisplayState() == PanelView.DisplayState.VISIBLE
                        ? bottomPanelView
                        : orderContentView.getViewToAlphaAnimation();
        // orderState is null while a crew refresh is pending or no order exists.
        q.orderState = crewsRefreshPending || order == null
                ? null
                : order.getState();
        q.contentHeight = contentHeight;
        q.containerHeight = containerHeight;
        q.mapState = engine.getMapState();
        q.roundedCorners = orderContentView.hasRoundedCorners();
        q.orderCreationAllowed = isOrderCreationAllowed();
        return q;
    }

    /**
     * The callback runs 1 second after the panels are hidden. A null callback is allowed.
     */
    private void hideChatWithCallback(OrdersHistoryActivity.Callback callback) {
        resetContentViews(interceptLayout, orderContentView);
        orderStatusView.setDisplayState(PanelView.DisplayState.HIDDEN);
        hideAllPanels();

        new Handler().postDelayed(() -> {
            if (callback != null) {
                callback.onComplete();
            }
        }, 1000L);
    }

    private void hideDetailContainer() {
        bottomContainer.setVisibility(View.GONE);
    }

    // ========== Order state handling ==========

    private void onOrderStateReset() {
        OrderManager.getInstance().resetUpdates();
        UpdateManager.getInstance().restart();
        // A crew change counts only when the previous state was not CREW_AVAILABLE.
        boolean crewChanged =
                previousCrewState != OrderState.CREW_AVAILABLE && isCrewStateChanged();

        // Animates to the status view only when the content is not already in STATUS or MAXIMIZED,
        // the chat is hidden and no expand or collapse is running. This keeps a running animation
        // from being interrupted.
        if (orderContentView.getAnimatingState() != AnimatingState.STATUS
                && orderContentView.getAnimatingState() != AnimatingState.MAXIMIZED
                && chatView.getDisplayState() != PanelView.DisplayState.VISIBLE
                && !orderContentView.isExpanding()
                && !orderContentView.isCollapsing()) {
            SelectCrewActivity activity = this;
            animateToStatus(createAnimationParams(null), () -> activity.showCheckingCrewAvailability());
        }

        if (orderControlView != null) {
            orderControlView.showCrewAtPlace(crewChanged);
        }

        showOrderUpdating();

        // Layout listeners are registered again only on a real state transition.
        if (!currentCrewState.equals(previousCrewState)) {
            isLayoutPending = false;
            setupLayoutListeners();
        }

        if (OrderManager.getInstance().hasOrder()) {
            updateChatIcon(false);
            updateMessageCounter(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
            }
        }

        isCrewSelectionActive = false;
        // This event is logged at most once per activity instance.
        if (!initialShowDone) {
            initialShowDone = true;
            logCrewAtPlaceEvent();
        }
    }

    private void updateOrderState(Order order) {
        // The panels are reset once, on the first update after the subscription flag was set.
        if (crewStateSubscribed) {
            crewStateSubscribed = false;
            orderStatusView.reset();
            orderControlView.reset();
        }

        if (order != null && order.getState() != null) {
            String state = order.getState();
            // Maps server state strings to OrderState. An unrecognised string leaves the state
            // unchanged, but the state is still logged.
            switch (state) {
                case "moving_to_source_address":
                    setCrewState(OrderState.MOVING_TO_SOURCE_ADDRESS);
                    handleOrderState();
                    break;
                case "new":
                    setCrewState(OrderState.NEW);
                    isCrewListUpdating = false;
                    handleOrderState();
                    break;
                case "client_inside":
                    setCrewState(OrderState.CREW_IS_ON_THE_WAY);
                    handleOrderState();
                    break;
                case "waiting_hold":
                    setCrewState(OrderState.ORDER_STATE_WAITING_HOLD);
                    handleOrderState();
                    break;
                case "crew_assigned":
                    setCrewState(OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
                    handleOrderState();
                    break;
                case "crew_at_place":
                    setCrewState(OrderState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS);
                    handleOrderState();
                    break;
                case "pay_type_defined":
                    // These states are guarded so that handleOrderState runs once on entry. The
                    // other states run it again on every update that repeats them.
                    if (!currentCrewState.equals(OrderState.PAY_TYPE_DEFINED)) {
                        setCrewState(OrderState.PAY_TYPE_DEFINED);
                        handleOrderState();
                    }
                    break;
                case "finished":
                    if (!currentCrewState.equals(OrderState.TRIP_COMPLETED)) {
                        setCrewState(OrderState.TRIP_COMPLETED);
                        handleOrderState();
                    }
                    break;
                case "aborted":
                    if (!currentCrewState.equals(OrderState.ORDER_ABORTED)) {
                        setCrewState(OrderState.ORDER_ABORTED);
                        handleOrderState();
                    }
                    break;
                case "calc_completed":
                    if (!currentCrewState.equals(OrderState.ORDER_CALCULATION_COMPLETED)) {
                        setCrewState(OrderState.ORDER_CALCULATION_COMPLETED);
                        handleOrderState();
                    }
                    break;
                case "in_queue":
                    setCrewState(OrderState.IN_QUEUE);
                    handleOrderState();
                    break;
                case "driver_refused":
                    setCrewState(OrderState.CREW_UNAVAILABLE);
                    handleOrderState();
                    break;
                case "waiting_confirm":
                    setCrewState(OrderState.CREW_AVAILABLE);
                    handleOrderState();
                    break;
            }
            currentCrewState.name();
            Logger.getInstance()
                    .logDebug(getClass(), currentCrewState.name());
        }
    }

    /**
     * notifyCancel decides whether the cancel listener is told. The views are hidden either way.
     */
    private void hideOrderScreen(boolean notifyCancel) {
        resetContentViews(interceptLayout, orderContentView);
        if (!hasOrderError()) {
            showAutoSearchState();
        }
        orderStatusView.setDisplayState(PanelView.DisplayState.HIDDEN);
        bottomPanelView.setDisplayState(PanelView.DisplayState.HIDDEN);
        hideAllPanels();
        // Cleared so that later drag gestures are routed normally again.
        ignoreTouch = false;

        if (notifyCancel) {
            PanelView.CancelListener listener = getCancelListener();
            if (listener != null) {
                listener.onCancel();
            }
        }
    }

    private void showCrewAvailable() {
        cancelStatusSubscription();
        OrderManager.getInstance().resetUpdates();
        UpdateManager.getInstance().restart();

        if (orderContentView.getAnimatingState() != AnimatingState.STATUS
                && orderContentView.getAnimatingState() != AnimatingState.MAXIMIZED
                && chatView.getDisplayState() != PanelView.DisplayState.VISIBLE
                && !orderContentView.isExpanding()
                && !orderContentView.isCollapsing()) {
            SelectCrewActivity activity = this;
            animateToStatus(createAnimationParams(null), () -> activity.showCheckingCrewAvailability());
        }

        if (orderControlView != null) {
            orderControlView.showCrewOnWay(isCrewStateChanged());
        }

        // Only clears the pending flag. Unlike the other handlers, it does not register layout
        // listeners here.
        if (!currentCrewState.equals(previousCrewState)) {
            isLayoutPending = false;
        }

        if (orderContentView != null) {
            orderContentView.updateContent();
        }

        showArrivalAddressWithCrews();

        if (OrderManager.getInstance().hasOrder()) {
            updateChatIcon(false);
            updateMessageCounter(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
            }
        }

        isCrewSelectionActive = false;
        // Logged at most once per activity instance.
        if (!deferredShowDone) {
            deferredShowDone = true;
            logCrewOnWayEvent();
        }
    }

    // ========== Touch handling ==========

    private void setupPanelTouchListener() {
        crewsPanelView.setOnTouchListener((view, event) -> onPanelTouch(view, event));
    }

    // Splits a gesture between the draggable sheet and the content below it
    private boolean handleDragTouch(View view, MotionEvent event) {
        // While any panel is shown, events go only to the child. This method never consumes the
        // touch.
        if (!isAllPanelsHidden() || event == null) {
            if (event != null) {
                dispatchTouchToChild(event);
            }
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates of the down point, compared by isTapNearby on release.
                downTouchY = event.getRawY();
                downTouchX = event.getRawX();
                dispatchTouchToDraggable(event);
                dispatchTouchToChild(event);
                break;

            case MotionEvent.ACTION_MOVE:
                // Moves are dropped until the map location has been detected.
                if (!isMapLocationDetected()) {
                    break;
                }

                boolean canDrag = canDragSheet();
                if (canDrag) {
                    // While the content can scroll or the draggable should collapse, the draggable
                    // takes the move. This stops once an address change has started in this
                    // gesture.
                    boolean scrollable = isContentScrollable(false)
                            || shouldCollapseDraggable(false);
                    if (scrollable) {
                        if (!addressChanging) {
                            dispatchTouchToDraggable(event);
                        }
                        break;
                    }
                    // Reaches the child only when the sheet is moving UP with ignoreTouch set, or
                    // DOWN with ignoreTouchSecondary set. addressChanging then latches for the
                    // rest of the gesture.
                    if ((bottomSheetState != SwipeDetector.Direction.UP || !ignoreTouch)
                            && (bottomSheetState != SwipeDetector.Direction.DOWN || !ignoreTouchSecondary)) {
                        break;
                    }
                    addressChanging = true;
                }
                dispatchTouchToChild(event);
                isDragEnabled = true;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dispatchTouchToDraggable(event);
                // The child gets the release only if it received the drag or the release is close
                // to the down point.
                if (isDragEnabled || isTapNearby(event.getRawY(), event.getRawX())) {
                    dispatchTouchToChild(event);
                }
                // Resets the per-gesture state. -1 marks "no down point".
                bottomSheetState = SwipeDetector.Direction.NOT_DETECTED;
                isDragEnabled = false;
                downTouchY = -1f;
                downTouchX = -1f;
                addressChanging = false;
                break;
        }

        // The swipe detector sees every event that gets past the panel check above.
        touchInterceptor.onTouchEvent(event);
        return false;
    }

    // ========== Navigation ==========

    private void onBackClick(View view) {
        closeOrderScreen();
    }

    // ========== Network/error ==========

    private void onLoadError(Throwable throwable) throws Exception {
        // The message is read as a numeric code, and only 104 triggers the cancellation warning. A
        // non-numeric message logs the parse error as well as the original one.
        if (throwable.getMessage() != null && !throwable.getMessage().isEmpty()) {
            try {
                int errorCode = Integer.parseInt(throwable.getMessage());
                if (errorCode == 104) {
                    subscribeGpayTransactions();
                    showOrderCancelledWarning();
                }
            } catch (NumberFormatException e) {
                Logger.getInstance().logError(e);
            }
        }
        Logger.getInstance().logError(throwable);
    }

    // ========== Order refresh ==========

    private void refreshOrderState() {
        if (OrderManager.getInstance().hasPenalty()) {
            showPenaltyDialog();
        }
        OrderManager engine = OrderManager.getInstance();
        // Order settings are copied into SettingsManager before the updates restart, so the new
        // cycle uses them.
        SettingsManager.getInstance().setOrderSettings(engine.getOrderSettings());
        subscribeToCrewUpdates();
        engine.resetUpdates();
        UpdateManager.getInstance().restart();
        isCrewsAssigned = false;

        if (orderControlView != null) {
            orderControlView.showRefreshed(isCrewStateChanged());
        }
        // Cleared so that createAnimationParams passes the order state again.
        crewsRefreshPending = false;

        resetCrewsSelection();

        if (!currentCrewState.equals(previousCrewState)) {
            isLayoutPending = false;
            setupLayoutListeners();
        }

        if (orderContentView != null) {
            orderContentView.updateContent();
        }
    }

    private f_2<Long> getOrderLoadObservable() {
        OrderManager engine = OrderManager.getInstance();
        long orderId = engine.getOrderId();
        // Loads the order only when it has an id, exists, is in a final state and is not loaded
        // yet. In every other case the id is emitted directly.
        if (orderId == -1L
                || !engine.hasOrder()
                || !isOrderInFinalState()
                || engine.isOrderLoaded()) {
            return f_2.Q(orderId);
        }
        return engine.loadOrder(orderId).A();
    }

    // ========== Layout/measurement ==========

    private void setupLayoutListeners() {
        // Set before the null check, so it stays true even when no listener gets registered.
        isLayoutPending = true;

        if (mapView == null || orderControlView == null || orderContentView == null) {
            return;
        }

        ViewTreeObserver containerObs = interceptLayout.getViewTreeObserver();
        if (containerObs.isAlive()) {
            containerObs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // One-shot listener: it is removed on its first callback.
                    interceptLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (interceptLayout.getMeasuredHeight() == 0) {
                        // measure(0, 0) passes UNSPECIFIED specs, so the view reports the height
                        // it wants.
                        interceptLayout.measure(0, 0);
                    }
                    // Holds the measured height of interceptLayout.
                    lastKnownCount = interceptLayout.getMeasuredHeight();

                    // Both listeners test the same condition, so whichever fires second, with both
                    // heights known and the panels idle, sets the padding.
                    if (lastKnownCount > 0 && measuredContainerHeight > 0
                            && mapView != null && areAllPanelsIdle()) {
                        mapView.setBottomPadding(computeBottomPadding());
                    }
                }
            });
        }

        ViewTreeObserver bottomObs = bottomContainer.getViewTreeObserver();
        if (bottomObs.isAlive()) {
            bottomObs.addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            bottomContainer.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                            if (bottomContainer.getMeasuredHeight() == 0) {
                                // A zero height is skipped. Because the listener is already
                                // removed, nothing retries until setupLayoutListeners runs again.
                                return;
                            }
                            measuredContainerHeight = bottomContainer.getMeasuredHeight();

                            if (lastKnownCount > 0 && measuredContainerHeight > 0
                                    && mapView != null && areAllPanelsIdle()) {
                                mapView.setBottomPadding(computeBottomPadding());
                            }
                        }
                    });
        }
    }

    /**
     * Map bottom padding: the content height plus the control height. For example, 400 visible
     * plus 150 gives 550.
     */
    private int computeBottomPadding() {
        int totalHeight = 0;

        if (orderContentView != null) {
            if (orderContentView.isStatusMode()) {
                Order order = OrderManager.getInstance().getCurrentOrder();
                if (order != null) {
                    // For a refused order with the content expanded, the full measured height is
                    // used instead of the visible part.
                    if (order.getState() != null
                            && order.getState().equals("driver_refused")
                            && orderContentView.getAnimatingState() == AnimatingState.EXPANDED) {
                        totalHeight += orderContentView.getMeasuredHeight();
                    } else {
                        totalHeight += orderContentView.getVisibleHeight();
                    }
                } else {
                    // In status mode without an order, the three bottom containers are summed
                    // instead.
                    totalHeight += getBottomViewsHeight();
                }
            } else {
                totalHeight += orderContentView.getVisibleHeight();
            }
        }

        if (orderControlView != null) {
            totalHeight += orderControlView.getMeasuredHeight();
        }

        return totalHeight;
    }

    // ========== View helpers ==========

    private void collapseContainer() {
        orderContentView.setAnimatingContainerState(AnimatingState.COLLAPSED);
        applyConstraintsForMode();
    }

    private void applyRequirementsCountBackground() {
        GradientDrawable drawable = (GradientDrawable) ResourcesCompat.getDrawable(getResources(),
                R.drawable.requirements_count_background, null);
        if (drawable != null) {
            // Tinted with the accent color before it is set as the badge background.
            drawable.setColor(ContextCompat.getColor(this, R.color.accent));
            requirementsCountView.setBackground(drawable);
            requirementsCountView.postInvalidate();
        }
    }

    private void hideDetailInfo() {
        draggableContainer.setVisibility(View.GONE);
        orderContentView.setBackgroundResource(R.drawable.crew_group_detail_info_background);
        interceptLayout.setBackgroundColor(
                ContextCompat.getColor(this, android.R.color.transparent));
        // onDetailInfoHidden runs 500 ms after the container is hidden.
        new Handler().postDelayed(this::onDetailInfoHidden, 500L);
    }

    private void hideSheetHandle() {
        crewsPanelView.setVisibility(View.GONE);
    }
}
