package ru.zenrenix.taxophone.view.activities;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Queue;
import ru.zenrenix.taxophone.core.orders.OrderManager;
import ru.zenrenix.taxophone.core.profile.ProfileManager;
import ru.zenrenix.taxophone.core.roadevents.models.RoadEvent;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.fragments.dialogs.CallDialog;
import ru.zenrenix.taxophone.fragments.dialogs.CommentDialog;
import ru.zenrenix.taxophone.fragments.dialogs.ConfirmCancelDialog;
import ru.zenrenix.taxophone.fragments.dialogs.PaymentMethodDialog;
import ru.zenrenix.taxophone.fragments.dialogs.RateOrderDialog;
import ru.zenrenix.taxophone.fragments.dialogs.RoadEventDialog;
import ru.zenrenix.taxophone.fragments.dialogs.RoadEventViewDialog;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallback;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationParams;
import ru.zenrenix.taxophone.utils.animation_utils.PanelPositionHelper;
import ru.zenrenix.taxophone.utils.animation_utils.ViewSizeUtils;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.utils.animation_utils.queue.items.AnimationQueuePlayer;
import ru.zenrenix.taxophone.utils.animation_utils.queue.items.QueuedAnimation;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.SlidingPanelView;
import ru.zenrenix.taxophone.view.view.base.DragDetector;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.order_state.AnimatingState;
import ru.zenrenix.taxophone.view.view.order_state.MarkersDisplayingType;
import ru.zenrenix.taxophone.view.view.order_state.OrderScreenState;
import ru.zenrenix.taxophone.view.view.order_state.OrderState;
import ru.zenrenix.taxophone.view.view.order_state.RoadEventMarker;
import ru.zenrenix.taxophone.view.view.select_crew.CancelOrderView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewListView;
import ru.zenrenix.taxophone.view.view.select_crew.MapModeView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportStateListener;

public class SelectCrewActivity extends BaseOrderActivity implements CrewListView.Listener, OrderContentView.Listener,
        BaseMapView.Listener, MapViewTouchableLayer.Listener, OrderControlView.Listener, SlidingPanelView.Listener,
        CancelOrderView.OnCancelListener, CancelOrderView.Listener, CallDialog.Listener, RoadEventDialog.Listener,
        CommentDialog.Listener, ConfirmCancelDialog.Listener, RateOrderDialog.Listener, PaymentMethodDialog.Listener,
        ChatView.Listener, MapModeView.Listener, SpecialTransportStateListener {
    /**
     * The strong static callback is completed and cleared by clearOrdersHistoryListener. The weak
     * reference is only read by notifyOrdersHistoryListener. Both are static, so they outlive any
     * single activity instance.
     */
    private static OrdersHistoryActivity.Callback ordersHistoryListener;
    private static WeakReference<OrdersHistoryActivity.Callback> ordersHistoryListenerRef;
    private ViewGroup bottomContainer;
    private OrderContentView orderContentView;
    private CrewListView crewListView;
    private OrderControlView orderControlView;
    private boolean deferredShowDone;
    private SlidingPanelView orderStatusView;
    private boolean isCancelInProgress;
    private CancelOrderView bottomPanelView;
    private ChatView chatView;
    private MapModeView contentPanel;
    private DragDetector.Direction bottomSheetState;
    private BaseMapView mapView;
    private MapViewTouchableLayer touchableMapLayer;
    private View crewsPanelView;
    private PanelPositionHelper animationQueue;
    private View badgeView;
    private ComplexAnimatorController animatorController;
    private AnimationQueuePlayer animationQueueDispatcher;
    private Vibrator vibrator;
    private PinView pinView;
    private boolean isInitialized;
    private TextView lowerHintView;
    private boolean isCrewSelectionActive;
    private boolean autoSearchActive;
    private int containerHeight;
    private int contentHeight;
    private Disposable orderDisposable;
    private Disposable animatorSubscription;
    private boolean isLayoutPending;
    private boolean isCrewListUpdating;
    private boolean crewsRefreshPending;
    private boolean isCrewsAssigned;
    private float savedAlpha;
    private OrderScreenState currentCrewState;
    private OrderScreenState previousCrewState;
    private boolean interceptableState;
    private boolean chatAvailable;
    private boolean crewStateSubscribed;
    private Handler handler;
    private ViewGroup rootContainer;
    private Runnable hideRunnable;
    private ViewGroup draggableContainer;
    private InterceptableFrameLayout interceptLayout;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final CompositeDisposable disposables2 = new CompositeDisposable();
    private boolean firstLaunch = true;
    private boolean ignoreTouch = false;

    /**
     * Handler and runnable are cleared only together. If hideRunnable is null, the handler
     * reference is kept.
     */
    private void clearHideCallback() {
        Handler handler = this.handler;
        if (handler != null) {
            Runnable runnable = this.hideRunnable;
            if (runnable != null) {
                handler.removeCallbacks(runnable);
                this.handler = null;
                this.hideRunnable = null;
            }
        }
    }

    private void notifyOrdersHistoryListener() {
        // The callback may already have been collected. In that case nothing is notified.
        WeakReference<OrdersHistoryActivity.Callback> weakReference = ordersHistoryListenerRef;
        if (weakReference != null) {
            OrdersHistoryActivity.Callback callback = weakReference.get();
            if (callback != null) {
                callback.onComplete();
            }
        }
    }

    /**
     * True only when the last drag was UP and the layout is still shorter than the full
     * translation. A fullyExpand request ignores the ignoreTouch flag; a touch-driven request does
     * not.
     */
    private boolean canExpandSheet(boolean fullyExpand) {
        int maxHeight = computeSheetTranslation();
        ViewGroup.LayoutParams params = interceptLayout.getLayoutParams();
        return (fullyExpand || !ignoreTouch) && bottomSheetState == DragDetector.Direction.UP && params.height < maxHeight;
    }

    private void showBottomPanel() {
        // Visibility 0 is View.VISIBLE. The alpha is reset because a previous fade may have left
        // it at 0.
        bottomPanelView.setVisibility(0);
        bottomPanelView.setAlpha(1.0f);
    }

    private void applyCrewState(OrderScreenState state) {
        applyOrderState(state);
    }

    /**
     * isCrewListUpdating is cleared before branching, so every outcome, including the early
     * returns, ends the update. Only the crew-available and no-crews/busy branches reach
     * setCrewState. Every other outcome shows a dialog or error and leaves the screen state
     * unchanged.
     */
    private void handleCreateOrderResponse(OrderForCreatingResponse response) {
        enableActionButton();
        isCrewListUpdating = false;
        OrderScreenState state;
        if (response.isCrewAvailable()) {
            OrderManager.getInstance().setSelectingAvailableCrew(false);
            state = OrderScreenState.CREW_AVAILABLE;
        } else {
            if (response.isInsufficientFunds()) {
                hideCrewsViews();
                hideAllContainers();
                showInsufficientFundsDialog();
                return;
            }
            // The status subscription is cancelled before switching to SELECTING_AVAILABLE_CREW,
            // so status updates stop once available-crew selection starts.
            if (response.isNoCrews() || response.isCrewsBusy()) {
                cancelStatusSubscription();
                OrderManager.getInstance().setSelectingAvailableCrew(true);
                orderContentView.setOrderState(OrderState.SELECTING_AVAILABLE_CREW);
                state = OrderScreenState.CREW_UNAVAILABLE;
            } else if (response.isPaymentRequired()) {
                showInsufficientFundsDialog();
                return;
            } else if (response.isInvalidOrderData()) {
                showOrderDataError();
                return;
            } else {
                if (response.hasMessage()) {
                    OrderManager.getInstance().setCreateOrderResponse(response);
                    showMessageDialog(response.getMessage(), this::exitToMain);
                    return;
                }
                showCreateOrderError();
                return;
            }
        }
        setCrewState(state);
        handleOrderState();
    }

    private void subscribeCrewsCheck() {
        isCrewSelectionActive = false;
        // The check runs on the io scheduler and delivers to the main thread. Errors are only
        // logged and leave the screen state unchanged. The disposable joins disposables so it is
        // released with them.
        Disposable disp = OrderManager.getInstance()
                .checkCrewsAvailability()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onCrewsCheckResult,
                        error -> ru.zenrenix.taxophone.core.logging.ErrorLogger.getInstance().log(error));
        disposables.add(disp);
    }

    private void initServices() {
        if (ru.zenrenix.taxophone.core.news.NewsManager.getInstance().hasUnreadNews()) {
            NewsActivity.start(this, true, -1, -1, false);
        }
        // "vibrator" is the Context.VIBRATOR_SERVICE name.
        vibrator = (Vibrator) getSystemService("vibrator");
        OrderManager.getInstance().startOrderTracking();
        ru.zenrenix.taxophone.core.sync.SyncManager.getInstance().startSync();
    }

    private boolean isSheetMoving() {
        return bottomSheetState != null
            && (bottomSheetState == DragDetector.Direction.DOWN || bottomSheetState == DragDetector.Direction.UP);
    }

    /**
     * The active order is cleared and the history callback completed before MainActivity starts
     * and this activity finishes.
     */
    private void closeAndReturnToMain() {
        OrderManager.getInstance().setActiveOrder(null);
        clearOrdersHistoryListener();
        MainActivity.start(this);
        finish();
    }

    private void showRoadEventDialog(RoadEventMarker marker) {
        // An id of -1 means the marker has no road event, so no lookup is done.
        if (marker != null && marker.getRoadEventId() != -1L) {
            List<RoadEvent> roadEvents = ru.zenrenix.taxophone.core.roadevents.RoadEventsManager.getInstance().getRoadEvents();
            if (!roadEvents.isEmpty()) {
                for (RoadEvent roadEvent : roadEvents) {
                    if (roadEvent != null && roadEvent.getId() == marker.getRoadEventId()) {
                        RoadEventViewDialog roadEventDialog = new RoadEventViewDialog();
                        roadEventDialog.setRoadEvent(roadEvent);
                        roadEventDialog.show(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
                    }
                }
            }
        }
    }

    /**
     * The panel height must be positive, which means it has been measured. Alpha is reset to 1
     * before the views become visible, so they do not appear at a leftover alpha.
     */
    private void animateBottomContainerIn() {
        int translation = animationQueue.getPanelHeight(bottomContainer);
        if (translation > 0) {
            bottomContainer.setAlpha(1.0f);
            orderControlView.setAlpha(1.0f);
            ViewSizeUtils.setHeight(bottomContainer, translation);
            bottomContainer.setVisibility(0);
            orderControlView.setVisibility(0);
        }
    }

    /**
     * onComplete fires at most once per stored callback because the field is nulled right after.
     */
    private void clearOrdersHistoryListener() {
        OrdersHistoryActivity.Callback callback = ordersHistoryListener;
        if (callback != null) {
            callback.onComplete();
            ordersHistoryListener = null;
        }
    }

    private void hideBottomContainers() {
        // Visibility 8 is View.GONE. Alpha is restored to 1 so the next show does not start
        // transparent.
        orderContentView.setVisibility(8);
        bottomContainer.setVisibility(8);
        orderControlView.setAlpha(1.0f);
        orderContentView.setAlpha(1.0f);
    }

    /**
     * A null result is treated as a failed check. isCrewListUpdating is cleared on both paths.
     */
    private void onAvailabilityChecked(Boolean available) throws Exception {
        if (available == null) {
            showCreateOrderError();
        } else {
            setCrewState(available ? OrderScreenState.CREW_AVAILABLE : OrderScreenState.CREW_UNAVAILABLE);
            handleOrderState();
        }
        isCrewListUpdating = false;
    }

    private void onCrewListLoaded(List crews) throws Exception {
        updateContentVisibility();
    }

    /**
     * Shrinks the intercept layout by the bottom panel height. For example, measured 1200 and
     * panel 300 give 900. Nothing changes while either value is 0, which happens before
     * measurement.
     */
    private void animateContainerHeight() {
        int translation = animationQueue.getPanelHeight(bottomContainer);
        if (translation > 0) {
            int height = interceptLayout.getMeasuredHeight();
            if (height > 0) {
                ViewSizeUtils.setHeight(interceptLayout, height - translation);
            }
        }
    }

    private void animateStatusExpand(AnimationParams params, AnimationCallback.OnFinish callback) {
        orderStatusView.setDisplayState(SlidingPanelView.DisplayState.VISIBLE);
        showPlaceholderView();
        Queue<QueuedAnimation> preparation = animatorController.createPreparationQueue(params, true, null);
        Queue<QueuedAnimation> animation = animatorController.createAnimationQueue(
            params,
            ComplexAnimatorController.Animation.ACCELERATE_EXPAND,
            this::showBottomView,
            this::hideOrderContent
        );

        animationQueueDispatcher.play(animation, preparation, callback);
    }

    private void awaitArrivalAtDeparture() {
        setCrewState(OrderScreenState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
        handleOrderState();
    }

    private void scheduleOrderRefreshByMode() {
        // The simplified interface uses the new-order controls. Otherwise the default controls are
        // used.
        if (AppSettings.getInstance().isSimplifiedInterface()) {
            updateNewOrderControls();
        } else {
            updateDefaultOrderControls();
        }
    }

    /**
     * Visibility 0 is View.VISIBLE. The expand animation is skipped while the bottom block is
     * already shown.
     */
    private void animateBottomBlockExpand(AnimationParams params, AnimationCallback.OnFinish callback) {
        if (bottomContainer.getVisibility() != 0) {
            Queue<QueuedAnimation> preparation = animatorController.createEmptyQueue();
            Queue<QueuedAnimation> animation = animatorController.createAnimationQueue(
                params,
                ComplexAnimatorController.Animation.EXPAND_BOTTOM_BLOCK,
                this::clearAndShowMainContainer,
                this::attachOrderControl
            );

            animationQueueDispatcher.play(animation, preparation, callback);
        }
    }

    /**
     * Any cancel state other than the two listed cancels the order and leaves the screen.
     */
    private void handleCancelState() {
        switch (bottomPanelView.getCancelState()) {
            case AUTO_SEARCH_CANCELED:
                finishOrderFlow();
                break;
            case CHECKING_CREW_AVAILABILITY_CANCELED:
                onCheckingCanceled();
                break;
            default:
                cancelOrderAndExit();
        }
    }

    private void onCrewsError(Throwable error) throws Exception {
        ru.zenrenix.taxophone.core.logging.ErrorLogger.getInstance().log(error);
        isCrewListUpdating = false;
    }

    /**
     * The hint is hidden if hints were turned off in settings while it was showing. Any status
     * other than "new" is handled as accepted. A missing order or status changes nothing.
     */
    private void checkOrderStatus() {
        if (orderContentView.isHintVisible() && !AppSettings.getInstance().isHintsEnabled()) {
            orderContentView.hideHint();
        }
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            String status = order.getStatus();
            if (status != null) {
                if (status.equals("new")) {
                    updateNewOrderControls();
                } else {
                    updateAcceptedOrderControls();
                }
            }
        }
    }

    /**
     * The touch layer is changed only when a map view exists. The crew-selection flag is cleared
     * either way.
     */
    private void disableMapInteraction() {
        if (mapView != null) {
            touchableMapLayer.setMapUserInteractionEnabled(false);
            touchableMapLayer.setLongPressable(false);
        }
        isCrewSelectionActive = false;
    }

    private void animateCancelExpand(AnimationParams params, AnimationCallback.OnFinish callback) {
        bottomPanelView.setDisplayState(SlidingPanelView.DisplayState.VISIBLE);
        showPlaceholderView();
        Queue<QueuedAnimation> preparation = animatorController.createPreparationQueue(params, true, null);
        Queue<QueuedAnimation> animation = animatorController.createAnimationQueue(
            params,
            ComplexAnimatorController.Animation.CANCEL_EXPAND,
            this::showBottomPanel,
            this::hideBottomContainers
        );

        animationQueueDispatcher.play(animation, preparation, callback);
    }

    private void resetAndCompleteOrder() throws Exception {
        cancelFirstSubscription();
        clearCurrentOrder();
        onOrderCompleted();
    }

    // The error message carries a numeric server code; 104 is not retried.
    private boolean isRetryableError(Throwable error) throws Exception {
        // A non-empty message must be a decimal integer, or parseInt throws NumberFormatException
        // out of this method. For example, "104" gives false and "500" gives true. A null or empty
        // message falls back to isNetworkError, so it is retryable only when it is not a network
        // error.
        if (error.getMessage() != null && !error.getMessage().isEmpty()) {
            int errorCode = Integer.parseInt(error.getMessage());
            return errorCode != 104;
        } else return !isNetworkError(error);
    }

    /**
     * Several steps below run only once per activity instance, each guarded by a flag set on first
     * use: the scheduled-order check, initMapCamera, the switch to MOVING_TO_SOURCE_ADDRESS and
     * notifyMovingToSourceAddress. Clearing those flags elsewhere makes the steps repeat on the
     * next refresh.
     */
    private void refreshOrderUi() {
        cancelStatusSubscription();
        OrderManager.getInstance().resetStatusUpdates();
        ru.zenrenix.taxophone.core.notifications.OrderNotifications.getInstance().cancelAll();
        if (!interceptableState) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            if (order != null) {
                interceptableState = order.isScheduled();
                if (interceptableState) {
                    orderContentView.showScheduledOrderInfo();
                }
            }
        }
        // currentCrewState must be non-null here. previousCrewState may be null, which counts as a
        // change.
        if (!currentCrewState.equals(previousCrewState)) {
            requestCrewsUpdate();
        }
        OrderControlView control = orderControlView;
        if (control != null) {
            control.updateButtons();
        }
        if (!crewsRefreshPending) {
            crewsRefreshPending = true;
            initMapCamera();
        }
        refreshOrderViews();
        if (!isCrewsAssigned && !OrderManager.getInstance().isCrewAtSourceAddress()) {
            isCrewsAssigned = true;
            setCrewState(OrderScreenState.MOVING_TO_SOURCE_ADDRESS);
            handleOrderState();
        }
        // This comparison is made again because setCrewState above may have changed
        // currentCrewState since the first check.
        if (!currentCrewState.equals(previousCrewState)) {
            isLayoutPending = false;
            setupLayoutListeners();
        }
        if (OrderManager.getInstance().isChatAvailable()) {
            updateChatIcon(false);
            updateMessageCounter(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
            }
        }
        isCrewSelectionActive = false;
        if (!isCancelInProgress) {
            isCancelInProgress = true;
            notifyMovingToSourceAddress();
        }
        if (bottomPanelView != null
            && bottomPanelView.getDisplayState() == SlidingPanelView.DisplayState.VISIBLE) {
            toggleCrewsPanel(false);
        }
        AnimatingState animState = orderContentView.getAnimatingState();
        AnimatingState statusState = AnimatingState.STATUS;
        // Switches to the status view only when no sliding panel is visible and the content is
        // neither mid-animation nor already at STATUS or MAXIMIZED. This keeps a refresh from
        // interrupting another transition.
        if (animState != statusState
            && bottomPanelView.getDisplayState() != SlidingPanelView.DisplayState.VISIBLE
            && chatView.getDisplayState() != SlidingPanelView.DisplayState.VISIBLE
            && contentPanel.getDisplayState() != SlidingPanelView.DisplayState.VISIBLE
            && !orderContentView.isExpanding()
            && !orderContentView.isCollapsing()
            && orderContentView.getAnimatingState() != statusState
            && orderContentView.getAnimatingState() != AnimatingState.MAXIMIZED) {
            animateToStatus(createAnimationParams(null), this::showCheckingCrewAvailability);
        }
    }

    /**
     * The layout listener removes itself on first call, so the callback runs once, after the next
     * layout pass. If the observer is no longer alive, the callback is never called.
     */
    private void attachOrdersHistoryListener(OrdersHistoryActivity.Callback listener) {
        if (rootContainer.getViewTreeObserver().isAlive()) {
            rootContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    rootContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (listener != null) {
                        listener.onComplete();
                    }
                }
            });
        }
    }

    /**
     * Does nothing when already EXPANDED. Map gestures are turned off before the animation starts.
     */
    private void animateExpand(AnimationParams params, AnimationCallback.OnFinish callback) {
        if (orderContentView.getAnimatingState() != AnimatingState.EXPANDED) {
            touchableMapLayer.setMapUserInteractionEnabled(false);
            showPlaceholderView();
            Queue<QueuedAnimation> preparation = animatorController.createPreparationQueue(params, true, null);
            Queue<QueuedAnimation> animation = animatorController.createAnimationQueue(
                params,
                ComplexAnimatorController.Animation.EXPAND
            );

            animationQueueDispatcher.play(animation, preparation, callback);
        }
    }

    /**
     * Crews, route, payment, driver and order data are cleared before branching, so both branches
     * start from an empty order. Status updates and notifications are reset last, after either
     * branch.
     */
    private void resetOrderState() {
        stopHintAnimations();
        if (chatView.getDisplayState() == SlidingPanelView.DisplayState.VISIBLE) {
            stopOrderFlow();
        }
        clearPaymentCache();
        saveOrderId();
        OrderManager.getInstance().clearCrews();
        OrderManager.getInstance().clearRoute();
        OrderManager.getInstance().clearPayment();
        OrderManager.getInstance().clearDriver();
        OrderManager.getInstance().clearOrder();
        // A registered profile resumes the order flow. Otherwise the cancelled warning is shown
        // and the cancellation is logged.
        boolean activeFlow = ProfileManager.getInstance()
            .getProfile()
            .isRegistered();
        subscribeGpayTransactions();
        if (activeFlow) {
            releaseSnackbars();
            cancelFirstSubscription();
            resumeOrderFlow();
        } else {
            showOrderCancelledWarning();
            releaseSnackbars();
            ru.zenrenix.taxophone.core.analytics.Analytics.getInstance()
                .logOrderCancelled();
            cancelFirstSubscription();
            orderControlView.showCancelledState();
        }
        OrderManager.getInstance().resetStatusUpdates();
        ru.zenrenix.taxophone.core.notifications.OrderNotifications.getInstance().cancelAll();
    }

    /**
     * Returns an empty string rather than null when there is no current order.
     */
    private String getCurrentOrderStatus() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null ? order.getStatus() : "";
    }

    public void animateFadeView(View target, boolean reveal) {
        // A ViewPropertyAnimator starts on its own on the next frame, so no start() call is
        // needed. Scale 0 hides the view and scale 1 shows it.
        target.animate()
            .scaleX(reveal ? 1.0f : 0.0f)
            .scaleY(reveal ? 1.0f : 0.0f)
            .setDuration(250L);
    }

    /**
     * A no-op when the panel is missing or the order cannot be cancelled. The two heights are
     * captured before the animation starts, so they hold the pre-animation layout.
     */
    public void applyCancelState(OrderScreenState state) {
        if (bottomPanelView == null || !OrderManager.getInstance().canCancelOrder()) return;
        bottomPanelView.setCancelState(state);
        containerHeight = bottomContainer.getHeight();
        contentHeight = interceptLayout.getHeight();
        animateCancelExpand(createAnimationParams(null), this::expandOrderContent);
    }

    @Override
    public void startOrderRequest() {
        // The result is handled on the main thread. Errors are only logged.
        Disposable disp = OrderManager.getInstance()
            .cancelOrder()
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(this::resetOrderControl,
                    error -> ru.zenrenix.taxophone.core.logging.ErrorLogger.getInstance().log(error));
        disposables.add(disp);
    }

    @Override
    public void callDriver() {
        String phone = ru.zenrenix.taxophone.core.support.SupportManager.getInstance().getPhone();
        if (phone != null) {
            ru.zenrenix.taxophone.utils.PhoneUtils.call(this, phone);
        }
    }

    /**
     * Call targets are tried in priority order: crew, then driver, then support. Only the first
     * available one is used.
     */
    @Override
    public void onCallAction() {
        Crew currentCrew = OrderManager.getInstance().getAssignedCrew();
        if (orderControlView.isCallCrewAvailable() && currentCrew != null) {
            loadInitialData();
        } else if (orderControlView.isCallDriverAvailable()) {
            String phone = getSelectedCrewName();
            ru.zenrenix.taxophone.utils.PhoneUtils.call(this, phone);
        } else if (orderControlView.isCallSupportAvailable()) {
            String phone = ru.zenrenix.taxophone.core.support.SupportManager.getInstance().getPhone();
            ru.zenrenix.taxophone.utils.PhoneUtils.call(this, phone);
        }
        // Runs whenever a crew call is available, even when no crew is assigned and no call was
        // made above.
        if (orderControlView.isCallCrewAvailable()) {
            orderControlView.hideCallHint();
            startAutoRefreshTimer();
        }
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            String statusKey = order.getStatus();
            if (statusKey != null) {
                // A "new" order logs a call event. Any other status logs a driver call event.
                if ("new".equals(statusKey))
                    logCallEvent();
                else logDriverCallEvent();
            }
        }
    }

    @Override
    public void onHideOrderPanelRequested() {
        animateCollapseTransition(createAnimationParams(null), this::hideOrderPanel);
    }

    /**
     * The expanded-sheet setup runs only while isInitialized is set and clears it. firstLaunch is
     * cleared on every call.
     */
    @Override
    public void onSheetExpanded() {
        if (isInitialized) {
            isInitialized = false;
            orderContentView.setAnimatingContainerState(AnimatingState.EXPANDED);
            ViewSizeUtils.setHeight(interceptLayout, computeSheetTranslation());
            if (OrderManager.getInstance().isOrderEditing()) {
                // The edit panel opens full-screen only when the panel sits at BOTTOM, and then
                // the content is scrolled down first.
                boolean fullScreen = animationQueue.getPosition() == PanelPositionHelper.Position.BOTTOM;
                if (fullScreen) {
                    orderContentView.scrollToBottom();
                }
                orderContentView.showEditPanel(fullScreen);
                sendOrderEditOpenEvent();
            } else orderContentView.showOrderInfo();
            crewListView.setExpanded(false);
            if (orderStatusView.getDisplayState() == SlidingPanelView.DisplayState.VISIBLE) {
                orderStatusView.animate()
                    .alpha(1.0f)
                    .setDuration(150L)
                    .start();
            } else if (bottomPanelView.getDisplayState() == SlidingPanelView.DisplayState.VISIBLE) {
                bottomPanelView.animate()
                    .alpha(1.0f)
                    .setDuration(150L)
                    .start();
            }
            crewsPanelView.animate()
                .alpha(1.0f)
                .setDuration(150L)
                .start();
        }
        firstLaunch = false;
    }

    @Override
    public void onBottomBlockExpand() {
        animateBottomBlockExpand(createAnimationParams(null), null);
    }

    /**
     * Marking crews as refreshed here keeps refreshOrderUi from calling initMapCamera later.
     */
    @Override
    public void onStatusRequested() {
        crewsRefreshPending = true;
        if (orderContentView.getAnimatingState() != AnimatingState.STATUS
            && orderContentView.getAnimatingState() != AnimatingState.MAXIMIZED) {
            animateToStatus(createAnimationParams(null), this::showUpdatingOrderState);
        } else showCheckingCrewAvailability();
    }

    @Override
    public void onMapModeChanged(MarkersDisplayingType mode) {
        setHintsVisible(false);
        if (mapView != null) {
            touchableMapLayer.setMapUserInteractionEnabled(true);
            mapView.setShouldUseCoordinatesCorrection(false);
            mapView.setMarkersDisplayingType(mode);
            mapView.setMapVisible(false);
            mapView.clearMarkers();
            // The current zoom is stored in savedAlpha before fitMarkers changes it.
            savedAlpha = mapView.getCurrentZoom();
            mapView.fitMarkers();
            mapView.startMarkersUpdates();
            mapView.setCanGeocodeFromCurrentPosition(true);
            mapView.setCanGeocodeFromMapPosition(true);
        }
        touchableMapLayer.setMapUserInteractionEnabled(true);
        crewsPanelView.setVisibility(8);
        // Only CHAT and DRIVER_LOCATION set a title and work mode. Any other mode still swaps the
        // content panel in, without them.
        if (contentPanel != null) {
            if (mode == MarkersDisplayingType.CHAT) {
                contentPanel.setTopBarTitle(ru.zenrenix.taxophone.R.string.chat_msg_map_header);
                contentPanel.setWorkMode(MapModeView.WorkMode.CHAT);
                contentPanel.refresh();
            } else if (mode == MarkersDisplayingType.DRIVER_LOCATION) {
                contentPanel.setTopBarTitle(ru.zenrenix.taxophone.R.string.chat_msg_driver_coords_header);
                contentPanel.setWorkMode(MapModeView.WorkMode.DRIVER_LOCATION);
                contentPanel.refresh();
            }
            replaceContent(bottomContainer, contentPanel);
            bottomContainer.setBackground(null);
            contentPanel.setDisplayState(SlidingPanelView.DisplayState.VISIBLE);
        }
    }

    @Override
    public void onMapCleared() {
    }

    public void setHintsVisible(boolean visible) {
        // Only views currently VISIBLE (0) are animated. Hidden views keep their scale.
        if (floatingView.getVisibility() == 0) {
            animateFadeView(floatingView, visible);
        }
        if (badgeView.getVisibility() == 0) {
            animateFadeView(badgeView, visible);
        }
    }

}
