package ru.zenrenix.taxophone.view.activities;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import g.c.f_2;
import g.c.t;
import g.c.v;
import g.c.w.b;

import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import ru.zenrenix.taxophone.core.logging.ErrorLogger;
import ru.zenrenix.taxophone.core.map.MapManager;
import ru.zenrenix.taxophone.core.notifications.NotificationHelper;
import ru.zenrenix.taxophone.core.orders.OrderManager;
import ru.zenrenix.taxophone.core.payment.PaymentManager;
import ru.zenrenix.taxophone.fragments.dialogs.AddCommentDialog;
import ru.zenrenix.taxophone.fragments.dialogs.CancelOrderDialog;
import ru.zenrenix.taxophone.fragments.dialogs.ConfirmOrderDialog;
import ru.zenrenix.taxophone.fragments.dialogs.ContactDriverDialog;
import ru.zenrenix.taxophone.fragments.dialogs.PaymentMethodDialog;
import ru.zenrenix.taxophone.fragments.dialogs.PreliminaryCostDialog;
import ru.zenrenix.taxophone.fragments.dialogs.PromoCodeDialog;
import ru.zenrenix.taxophone.fragments.dialogs.RateTripDialog;
import ru.zenrenix.taxophone.fragments.dialogs.TipsDialog;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallback;
import ru.zenrenix.taxophone.utils.animation_utils.DragState;
import ru.zenrenix.taxophone.utils.animation_utils.PanelDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimations;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.utils.animation_utils.queue.model.AnimationQueuePlayer;
import ru.zenrenix.taxophone.utils.animation_utils.queue.model.AnimationStep;
import ru.zenrenix.taxophone.view.activities.helpers.ScreenHelper;
import ru.zenrenix.taxophone.view.view.AccelerateOrderView;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.SwipeDetector;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.select_crew.CancelOrderPanel;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewsView;
import ru.zenrenix.taxophone.view.view.select_crew.DetailsPanel;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportStateListener;
import ru.zenrenix.taxophone.view.view.states.AnimatingState;
import ru.zenrenix.taxophone.view.view.states.MarkersDisplayingType;
import ru.zenrenix.taxophone.view.view.states.OrderStateType;

/**
 * Hosts an order over a map: the bottom panel's selection, status and collapsed states, the
 * accelerate, cancel, chat and details panels, and the cleanup when an order finishes, is
 * canceled, closed or rejected.
 */
public class SelectCrewActivity extends BaseMapActivity
        implements
        CrewsView.Listener,
        OrderContentView.Listener,
        BaseMapView.Listener,
        MapViewTouchableLayer.Listener,
        OrderControlView.Listener,
        AccelerateOrderView.Listener,
        CancelOrderPanel.OnCancelListener,
        CancelOrderPanel.Listener,
        CancelOrderDialog.Listener, RateTripDialog.Listener, PaymentMethodDialog.Callback, AddCommentDialog.Listener,
        PreliminaryCostDialog.Listener, ContactDriverDialog.Listener,
        ChatView.Listener,
        DetailsPanel.Listener,
        SpecialTransportStateListener {

    @Keep
    private enum CrewsChoice {
        AVAILABLE,
        UNAVAILABLE,
        UNKNOWN
    }

    private static boolean isActivityVisible;
    private static OrdersHistoryActivity.Callback pendingHistoryCallback;
    /**
     * The callback is held weakly, so this static field does not keep it alive.
     */
    private static WeakReference<OrdersHistoryActivity.Callback> historyCallbackReference;
    private ViewGroup bottomContainer;
    private boolean isOrderCancelling;
    private OrderContentView orderContentView;
    private boolean isOrderUpdateInitialized;
    private CrewsView crewsView;
    private boolean isCrewsLoaded;
    private OrderControlView orderControlView;
    private boolean isPaymentInProgress;
    private AccelerateOrderView accelerateView;
    private boolean isRatingShown;
    private CancelOrderPanel bottomPanel;
    private String currentOrderState;
    private ChatView chatView;
    private DetailsPanel contentPanel;
    private SwipeDetector.Listener swipeListener;
    private BaseMapView mapView;
    private SwipeDetector swipeDetector;
    private MapViewTouchableLayer touchableMapLayer;
    private boolean isDragStarted;
    private View touchArea;
    private PanelDragAnimator dragAnimator;
    private View shadowView;
    private ComplexAnimatorController animatorController;
    private TextView hintText;
    private AnimationQueuePlayer animationQueueDispatcher;
    private Vibrator vibrator;
    private float touchStartY;
    private Button actionButton;
    private float touchStartX;
    private PinView pinView;
    private boolean isMapReady;
    private View pinShadow;
    private boolean isMapMoving;
    private TabLayout tabLayout;
    private ViewGroup eventTargetLayout;
    private View divider;
    private boolean isTutorialShown;
    private TextView topText;
    private TextView middleText;
    private TextView lowerText;
    private ScreenHelper screenHelper;
    private ViewGroup.LayoutParams savedLayoutParams;
    private boolean isWaitingForOrderUpdate;
    private boolean isKeyboardShown;
    private boolean isOrderCreating;
    private Snackbar errorSnackbar;
    private boolean isCancelRequested;
    private Snackbar infoSnackbar;
    private int collapsedPanelHeight;
    private boolean isPermissionRequested;
    private int expandedPanelHeight;
    private ConfirmOrderDialog orderCallback;
    private b preliminaryInfoDisposable;
    private PromoCodeDialog promoCodeDialog;
    private b orderUpdatesDisposable;
    private b crewsDisposable;
    private b timerDisposable;
    private boolean isMapInitialized;
    private int touchStartOffset;
    private int lastPanelHeight;
    private boolean isPanelHeightApplied;
    private boolean isOrderSending;
    private boolean isOrderInfoShown;
    private boolean isCrewAssignedHandled;
    private float panelOffset;
    private OrderStateType currentOrderStateType;
    private OrderStateType previousOrderStateType;
    private TipsDialog tipsDialog;
    private boolean isArrivalShown;
    private MarkersDisplayingType markersDisplayingType;
    private boolean needPreliminaryInfoReload;
    private boolean isOrderFinished;
    private Handler vibrationHandler;
    private ViewGroup rootLayout;
    private Runnable vibrationRunnable;
    private ViewGroup mapContainer;
    private Handler hintHandler;
    private InterceptableFrameLayout interceptableLayout;
    private Runnable hintRunnable;
    private final g.c.w.a disposables = new g.c.w.a();
    private final g.c.w.a orderDisposables = new g.c.w.a();
    private boolean isDragAllowed = true;
    private boolean isAccelerating = false;
    private boolean isCostRecalculating = false;
    private boolean isFirstResume = true;
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;
    private boolean isCrewsPanelAllowed = true;

    /**
     * The panel may take up to 40% of the screen. For example, a 2000 px screen gives 800. The
     * cast truncates the value.
     */
    private int getPanelMaxHeight() {
        return (int) (ScreenUtils.getScreenHeight() * 0.4);
    }

    private void hidePinText() {
        if (pinView.isTextShown()) {
            pinView.setText(null);
        }
    }

    /**
     * The creation response is not read; the order state is loaded again instead.
     */
    private v afterOrderCreated(OrderForCreatingResponse response) throws Exception {
        return loadOrderState().v().z(g.c.e0.a.b());
    }

    /**
     * The toast duration 0 is Toast.LENGTH_SHORT.
     */
    private void onFinishOrderError(Throwable error) throws Exception {
        ErrorLogger.getInstance().logError(error);
        Toast.makeText(this, ru.zenrenix.taxophone.R.string.finish_order_error_msg, 0).show();
    }

    /**
     * Whether a failed observation retries is decided by shouldRetryOrderUpdates.
     */
    private k.c.a observeOrderUpdates(OrderManager orderManager, Long tick) throws Exception {
        return orderManager.observeOrder().e0(error -> shouldRetryOrderUpdates(error)).l0(g.c.e0.a.b());
    }

    /**
     * Only an existing draft is marked modified after saving. Cancel availability and the controls
     * are refreshed afterwards, so they see the flag.
     */
    private void onOrderEdited() {
        saveOrderDraft();
        if (OrderManager.getInstance().getOrderDraft() != null) {
            OrderManager.getInstance().getOrderDraft().setModified(true);
        }
        orderControlView.setCancelAvailable(isCancelAvailable());
        updateControls();
    }

    private Crew getOrderCrew() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return null;
        }
        return order.getCrew();
    }

    /**
     * Without a draft, onOrderDraftChanged is not called either.
     */
    private void markOrderDraftChanged() {
        if (OrderManager.getInstance().getOrderDraft() != null) {
            OrderManager.getInstance().getOrderDraft().setModified(true);
            onOrderDraftChanged();
        }
    }

    /**
     * While an order is being sent, neither content nor markers are refreshed. Content is also
     * skipped while the map is locked. Map padding is recomputed only until the panel height has
     * been applied.
     */
    private void refreshViews() {
        if (orderContentView != null && !isOrderSending && !MapManager.getInstance().isLocked()) {
            orderContentView.update();
        }
        BaseMapView map = mapView;
        if (map != null && !isOrderSending) {
            map.updateMarkers();
            mapView.refresh();
        }
        if (!isPanelHeightApplied) {
            updateMapPadding();
        }
    }

    private void stopMapUpdates() {
        BaseMapView map = mapView;
        if (map != null) {
            map.stopCrewsUpdating();
            mapView.clearCrews();
        }
    }

    /**
     * Returns null when the cancel panel has no cancel state, so no cancel action is offered.
     */
    private AccelerateOrderView.OnCancelListener getCancelListener() {
        if (bottomPanel.getCancelState() != null) {
            return () -> onCancelClick();
        }
        return null;
    }

    private void updateOrderContent() {
        orderContentView.update();
    }

    /**
     * The order argument is not read; the current order comes from OrderManager. The accelerate
     * view is reset only while visible, which re-enables accelerating.
     */
    private void onOrderUpdated(Order order) throws Exception {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        if (currentOrder != null) {
            updateChatOrder(currentOrder);
        }
        AccelerateOrderView accelerate = accelerateView;
        if (accelerate != null && accelerate.getDisplayState() == AccelerateOrderView.DisplayState.VISIBLE) {
            accelerateView.reset();
            accelerateView.setCanAccelerate(true);
        }
        OrderContentView view = orderContentView;
        if (view != null) {
            if (view.isLoading()) {
                orderContentView.update();
            }
            if (orderContentView.isWaitingForCrew()) {
                orderContentView.setWaitingForCrew(false);
            }
        }
    }

    /**
     * Polling is stopped and notifications are cleared before the new state is applied.
     */
    private void handleOrderUpdate() {
        disposeOrderUpdates();
        OrderManager.getInstance().stopOrderUpdates();
        NotificationHelper.getInstance().clear();
        // The assignment inside the condition latches isArrivalShown, so the arrived state is
        // shown only once per activity.
        if (!isArrivalShown) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            if (order != null && (isArrivalShown = order.isCrewArrived())) {
                orderContentView.showArrivedState();
            }
        }
        AnimatingState animatingState = orderContentView.getAnimatingState();
        AnimatingState statusState = AnimatingState.STATUS;
        if (animatingState != statusState) {
            AccelerateOrderView.DisplayState displayState = bottomPanel.getDisplayState();
            AccelerateOrderView.DisplayState visible = AccelerateOrderView.DisplayState.VISIBLE;
            // The panel snaps to status only when no cancel, chat or details panel is visible and
            // the content view is not loading, showing details or maximized.
            if (displayState != visible && chatView.getDisplayState() != visible
                    && contentPanel.getDisplayState() != visible && !orderContentView.isLoading()
                    && !orderContentView.isDetailsShown()
                    && orderContentView.getAnimatingState() != statusState
                    && orderContentView.getAnimatingState() != AnimatingState.MAXIMIZED) {
                animateToStatus(createDragState(null), () -> updateStatusViews());
            }
        }
        if (!currentOrderStateType.equals(previousOrderStateType)) {
            onOrderStateTypeChanged();
        }
        OrderControlView view = orderControlView;
        if (view != null) {
            view.updateCancelAvailability(isCancelAvailable());
        }
        // onOrderInfoReceived, the crew-assigned notice and startChatUpdates each run at most
        // once, guarded by their flags.
        if (!isOrderInfoShown) {
            isOrderInfoShown = true;
            onOrderInfoReceived();
        }
        updateCrewMarkers();
        if (!isCrewAssignedHandled && !OrderManager.getInstance().isCrewSearchInProgress()) {
            isCrewAssignedHandled = true;
            showOrderState(OrderStateType.CREW_AVAILABLE_AND_ASSIGNED);
            notifyCrewAssigned();
        }
        // This uses the same comparison as the state-type check above. The map padding is
        // recomputed only when the state type differs from the previous one.
        if (!currentOrderStateType.equals(previousOrderStateType)) {
            isPanelHeightApplied = false;
            updateMapPadding();
        }
        if (OrderManager.getInstance().isOrderActive()) {
            requestCrews(false);
            requestCrewPositions(false);
            ChatView chat = chatView;
            if (chat != null) {
                chat.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
            }
        }
        isWaitingForOrderUpdate = false;
        if (!isOrderUpdateInitialized) {
            isOrderUpdateInitialized = true;
            startChatUpdates();
        }
    }

    /**
     * The view is marked visible before the queues are built. The collapse queue and the
     * semi-expand queue are passed to the player together.
     */
    private void showAccelerateView(DragState dragState, AnimationCallback.OnEnd callback) {
        accelerateView.setDisplayState(AccelerateOrderView.DisplayState.VISIBLE);
        prepareAccelerateView();
        Queue<AnimationStep> hideQueue = animatorController.createCollapseQueue(dragState, true, null);
        Queue<AnimationStep> showQueue = animatorController.createAnimationQueue(dragState,
                ComplexAnimatorController.Animation.ACCELERATE_SEMI_EXPAND, () -> onAccelerateAnimationStart(),
                () -> onAccelerateAnimationEnd());
        animationQueueDispatcher.play(showQueue, hideQueue, callback);
    }

    /**
     * Once the field is null, calling this again does nothing.
     */
    private void disposeOrderUpdates() {
        b disposable = this.orderUpdatesDisposable;
        if (disposable != null && !disposable.h()) {
            this.orderUpdatesDisposable.k();
            this.orderUpdatesDisposable = null;
        }
    }

    /**
     * Rules for the collapsed height: with no order, a crew selected in the draft gives the
     * selection item height, otherwise the info text height. An order in state "new" gives the
     * info text height. Otherwise a selected crew gives the state item height, and no selected
     * crew gives the selection item height.
     */
    private int getCollapsedPanelHeight() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        OrderDraft draft = OrderManager.getInstance().getOrderDraft();
        if (order == null) {
            if (draft != null && draft.getSelectedCrew() != null) {
                return orderContentView.getItemHeightForSelection();
            }
            return orderContentView.getInfoTextHeight();
        }
        String state = order.getState();
        if (state != null && state.equals("new")) {
            return orderContentView.getInfoTextHeight();
        }
        if (OrderManager.getInstance().getSelectedCrew() != null) {
            return orderContentView.getItemHeightForState();
        }
        return orderContentView.getItemHeightForSelection();
    }

    /**
     * 0 is View.VISIBLE and 8 is View.GONE. The bottom container and dividers are rebuilt only
     * when the container was gone. Each call replaces the button's click listener, and a null
     * runnable makes the click do nothing.
     */
    private void showPin(Runnable runnable) {
        actionButton.setVisibility(0);
        if (bottomContainer.getVisibility() == 8) {
            updateBottomContainer();
            updateDividers();
        }
        ViewAnimations.animateVisibility(pinView, true, () -> hidePinText());
        ViewAnimations.animateVisibility(pinShadow, true, null);
        BaseMapView map = mapView;
        if (map != null) {
            map.hideCenterMarker();
        }
        actionButton.setOnClickListener(view -> {
            if (runnable != null) {
                runnable.run();
            }
        });
    }

    /**
     * Clearing isOrderSending lets refreshViews update content and markers again.
     */
    private void onOrderSendError(Throwable error) throws Exception {
        hideProgress();
        isOrderSending = false;
        ErrorLogger.getInstance().logError(error);
    }

    /**
     * Finishing keeps the addresses and options, unlike onOrderClosed. It ends on the rating
     * screen.
     */
    private void onOrderFinished() {
        stopTimers();
        if (chatView.getDisplayState() == AccelerateOrderView.DisplayState.VISIBLE) {
            closeChat();
        }
        OrderManager.getInstance().stopOrderUpdates();
        NotificationHelper.getInstance().clear();
        OrderManager.getInstance().clearSelectedCrew();
        OrderManager.getInstance().clearPreliminaryInfo();
        OrderManager.getInstance().clearOrderDraft();
        orderControlView.reset();
        onOrderFinishedUi();
        showRatingScreen();
    }

    private AnimationCallback.OnEnd createPanelResetCallback() {
        return () -> resetPanelHeight();
    }

    private void disposeCrewsUpdates() {
        b disposable = this.crewsDisposable;
        if (disposable != null && !disposable.h()) {
            this.crewsDisposable.k();
        }
    }

    /**
     * Without Google Pay, GpayTransaction.EMPTY_TRAN is returned without a payment call, so
     * callers get a transaction value either way.
     */
    private t<GpayTransaction> loadGpayTransaction() {
        if (OrderManager.getInstance().isGpayPayment()) {
            return PaymentManager.getInstance().loadGpayTransaction();
        }
        return t.p(GpayTransaction.EMPTY_TRAN);
    }

    /**
     * runnable is called without a null check, so it must not be null. The content view is told
     * about the confirm click first.
     */
    private void onActionButtonClick(Runnable runnable, View view) {
        OrderContentView contentView = orderContentView;
        if (contentView != null) {
            contentView.onConfirmClicked();
        }
        runnable.run();
    }

    private k.c.a loadPreliminaryInfo(Order order) throws Exception {
        return getPreliminaryInfo().e0(error -> handleLoadingError(error)).l0(g.c.e0.a.b());
    }

    private void onOrderCanceled() {
        stopTimers();
        OrderManager.getInstance().stopOrderUpdates();
        NotificationHelper.getInstance().clear();
        resetOrder();
        closeOrder(() -> onOrderCancelSuccess(), error -> onOrderCancelError(error));
    }

    /**
     * Does nothing if selection is already showing. Map interaction is turned off here. The
     * caller's callback runs only through onSelectionShown.
     */
    private void animateToSelection(DragState dragState, AnimationCallback.OnEnd callback) {
        if (orderContentView.getAnimatingState() != AnimatingState.SELECTION) {
            touchableMapLayer.setMapUserInteractionEnabled(false);
            Queue hideQueue = animatorController.createCollapseQueue(dragState, false, () -> onSelectionCollapseEnd());
            Queue showQueue = animatorController.createAnimationQueue(dragState, ComplexAnimatorController.Animation.SELECT);
            animationQueueDispatcher.play(showQueue, hideQueue, () -> onSelectionShown(callback));
        }
    }

    /**
     * This subscribes only when recalculation is enabled. Each order request change triggers a
     * fresh cost calculation. Results are not used here, errors are logged, and the job lives in
     * disposables.
     */
    private void subscribeToCostRecalculation() {
        OrderManager orderManager = OrderManager.getInstance();
        if (orderManager.isCostRecalculationEnabled()) {
            b disposable = orderManager.observeOrderRequestChanges()
                    .B(change -> orderManager.calculatePreliminaryCost(orderManager.getOrderRequest()).C().Z(g.c.e0.a.b()))
                    .S(io.reactivex.android.b.a.a())
                    .W(info -> {}, ErrorLogger.getInstance()::logError);
            disposables.b(disposable);
        }
    }

    /**
     * An order without a selected crew counts as an auto-search cancel, even if its state is
     * "waiting_confirm". The "waiting_confirm" case only applies once a crew is selected.
     */
    private OrderStateType getCancelStateType() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        Crew crew = OrderManager.getInstance().getSelectedCrew();
        if (order != null && crew == null) {
            return OrderStateType.AUTO_SEARCH_CANCELED;
        }
        if (order != null && order.getState() != null && order.getState().equals("waiting_confirm")) {
            return OrderStateType.CHECKING_CREW_AVAILABILITY_CANCELED;
        }
        return OrderStateType.ORDER_CANCELED;
    }

    /**
     * ACTION_DOWN (0) takes the first matching branch: hide the accelerate view, hide the cancel
     * panel, open selection if crews exist, close details, go to status, or collapse. ACTION_UP
     * (1) and ACTION_CANCEL (3) only perform a click. The method returns false, so the event is
     * not consumed here.
     */
    private boolean onTouchAreaTouch(View view, MotionEvent event) {
        if (event != null) {
            int action = event.getAction();
            if (action != 0) {
                if (action == 1 || action == 3) {
                    touchArea.performClick();
                }
            } else {
                AccelerateOrderView.DisplayState displayState = accelerateView.getDisplayState();
                AccelerateOrderView.DisplayState visible = AccelerateOrderView.DisplayState.VISIBLE;
                if (displayState.equals(visible)) {
                    hideAccelerateView();
                } else if (bottomPanel.getDisplayState().equals(visible)) {
                    hideCancelPanel(false);
                } else if (orderContentView.isSelectionAvailable() && orderContentView.hasCrews()) {
                    animateToSelection(createDragState(null), null);
                } else if (orderContentView.isDetailsShown()) {
                    orderContentView.hideDetails();
                } else if (orderContentView.isSelectionAvailable()) {
                    animateToStatus(createDragState(null), null);
                } else {
                    animateToCollapsed(null);
                }
            }
        }
        return false;
    }

    /**
     * The current order is cleared before the main screen starts and this activity finishes.
     */
    private void openMainScreen() {
        OrderManager.getInstance().setCurrentOrder(null);
        clearCallbacks();
        MainActivity.start(this);
        finish();
    }

    /**
     * Closing resets addresses and options as well as the crew, preliminary info and draft, so the
     * next order starts empty.
     */
    private void onOrderClosed() {
        stopTimers();
        if (chatView.getDisplayState() == AccelerateOrderView.DisplayState.VISIBLE) {
            closeChat();
        }
        OrderManager.getInstance().stopOrderUpdates();
        NotificationHelper.getInstance().clear();
        OrderManager.getInstance().clearSelectedCrew();
        OrderManager.getInstance().clearPreliminaryInfo();
        OrderManager.getInstance().clearOrderDraft();
        OrderManager.getInstance().resetAddresses();
        OrderManager.getInstance().resetOptions();
        closeOrder(() -> onOrderCloseSuccess(), error -> onOrderCloseError(error));
    }

    /**
     * When touchArea is gone (8), nothing is collapsed first and an empty hide queue is played
     * instead.
     */
    private void animateToStatus(DragState dragState, AnimationCallback.OnEnd callback) {
        if (orderContentView.getAnimatingState() != AnimatingState.STATUS) {
            Queue hideQueue = touchArea.getVisibility() != 8
                    ? animatorController.createCollapseQueue(dragState, false, () -> onStatusCollapseEnd())
                    : animatorController.createEmptyQueue();
            Queue showQueue = animatorController.createAnimationQueue(dragState, ComplexAnimatorController.Animation.STATUS,
                    () -> onStatusAnimationEnd());
            animationQueueDispatcher.play(showQueue, hideQueue, () -> onStatusShown(callback));
        }
    }

    /**
     * checkOrderAfterDelay runs once, 1000 ms after this call. Errors are logged, and the job is
     * tied to disposables.
     */
    private void scheduleDelayedCheck() {
        b disposable = g.c.b.C(1000L, TimeUnit.MILLISECONDS).B(g.c.e0.a.b()).s(io.reactivex.android.b.a.a())
                .z(() -> checkOrderAfterDelay(), ErrorLogger.getInstance()::logError);
        disposables.b(disposable);
    }

    /**
     * A refund is requested only when a hold is active, a current order exists, the transaction is
     * not completed and a transaction exists. Otherwise g.c.b.g() is returned and no payment call
     * is made.
     */
    private g.c.b getGpayRefund() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        OrderManager orderManager = OrderManager.getInstance();
        GpayTransaction transaction = paymentManager.getGpayState().getTransaction();
        if (paymentManager.getGpayState().isHoldActive() && orderManager.getCurrentOrder() != null
                && !paymentManager.isTransactionCompleted() && transaction != null) {
            return paymentManager.cancelTransaction().o();
        }
        return g.c.b.g();
    }

    /**
     * Map drag and long press are disabled for RIPPLE_ANIMATION and
     * DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS, and enabled for any other markers type. Nothing but
     * the click listener changes when no type is set or the map is missing.
     */
    private void restoreMapState(Runnable runnable) {
        actionButton.setOnClickListener(view -> {
            if (runnable != null) {
                runnable.run();
            }
        });
        MarkersDisplayingType displayingType = this.markersDisplayingType;
        if (displayingType != null && mapView != null) {
            MapViewTouchableLayer layer;
            boolean enabled;
            if (displayingType != MarkersDisplayingType.RIPPLE_ANIMATION
                    && displayingType != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
                layer = touchableMapLayer;
                enabled = true;
            } else {
                layer = touchableMapLayer;
                enabled = false;
            }
            layer.setMapUserInteractionEnabled(enabled);
            touchableMapLayer.setLongPressable(enabled);
            mapView.setMarkersDisplayingType(this.markersDisplayingType);
            mapView.setAddressTypeToSelectByMoving(null);
            mapView.refresh();
        }
    }

    /**
     * isAccelerating is cleared last, after the overlay is removed and the view is marked hidden.
     */
    private void onAccelerateHidden() {
        removeOverlay(interceptableLayout, orderContentView);
        restoreMapInteraction();
        accelerateView.setDisplayState(AccelerateOrderView.DisplayState.HIDDEN);
        onAccelerateViewHidden();
        isAccelerating = false;
    }

    private boolean shouldShowPreliminaryInfo(OrderPreliminaryInfo info) throws Exception {
        return isPreliminaryInfoNeeded();
    }

    /**
     * Same steps as onOrderCanceled, differing only in the success and error handlers passed to
     * closeOrder.
     */
    private void onOrderRejected() {
        stopTimers();
        OrderManager.getInstance().stopOrderUpdates();
        NotificationHelper.getInstance().clear();
        resetOrder();
        closeOrder(() -> onOrderRejectSuccess(), error -> onOrderRejectError(error));
    }

    private void forwardTouchEvent(MotionEvent event) {
        eventTargetLayout.dispatchTouchEvent(event);
    }

    /**
     * Unlike disposeOrderUpdates, this disposes without checking h() first.
     */
    private void disposeTimer() {
        b disposable = this.timerDisposable;
        if (disposable != null) {
            disposable.k();
            this.timerDisposable = null;
        }
    }

    private void refundGpayTransaction() {
        b disposable = getGpayRefund().B(g.c.e0.a.b()).s(io.reactivex.android.b.a.a())
                .z(() -> {}, ErrorLogger.getInstance()::logError);
        disposables.b(disposable);
    }

    /**
     * Android action codes: 0 is ACTION_DOWN, 1 ACTION_UP, 2 ACTION_MOVE and 3 ACTION_CANCEL. Up
     * and cancel get the same handling: they clear the drag flags, reset the animator on
     * interceptableLayout and pass the final position on. Every event also goes to swipeDetector.
     * The method always returns true, so the panel receives the whole gesture even when touch is
     * disabled.
     */
    private boolean onPanelTouch(View view, MotionEvent event) {
        if (isPanelTouchEnabled() && event != null) {
            int action = event.getAction();
            if (action != 0) {
                if (action != 1) {
                    if (action == 2) {
                        // The overlay is added once per gesture, on the first move, not on every
                        // move event.
                        if (!isDragStarted) {
                            isDragStarted = true;
                            addOverlay(orderContentView);
                        }
                        // A move only drags the panel if dragging is still allowed and the panel
                        // can still expand or collapse.
                        if (isDragAllowed && (canExpand(true) || canCollapse(true))) {
                            dragAnimator.onDrag(createDragState(event), this);
                        }
                    } else if (action == 3) {
                        isDragAllowed = true;
                        isDragStarted = false;
                        dragAnimator.reset(interceptableLayout);
                        dragAnimator.onDrag(createDragState(event), this);
                    }
                } else {
                    isDragAllowed = true;
                    isDragStarted = false;
                    dragAnimator.reset(interceptableLayout);
                    dragAnimator.onDrag(createDragState(event), this);
                }
            } else {
                isDragAllowed = true;
                dragAnimator.onDrag(createDragState(event), this);
            }
            swipeDetector.onTouchEvent(event);
        }
        return true;
    }

    private void onOrderControlUpdated() throws Exception {
        OrderControlView view = orderControlView;
        if (view != null) {
            view.hideProgress();
            orderControlView.showActions();
        }
    }

    /**
     * isOrderSending is cleared first, so every outcome lets refreshViews resume. The checks run
     * in a fixed order: created, payment rejected, failed, rejected, blacklisted, warning.
     * Anything else shows the generic error dialog.
     */
    private void onOrderCreatingResponse(OrderForCreatingResponse response) {
        hideProgress();
        isOrderSending = false;
        if (response.isCreated()) {
            onOrderCreated();
        } else {
            if (!response.isPaymentRejected()) {
                if (response.isFailed()) {
                    showOrderErrorDialog();
                    return;
                }
                if (!response.isRejected()) {
                    if (response.isBlacklisted()) {
                        showBlockedDialog();
                        return;
                    }
                    if (response.hasWarning()) {
                        // The response is stored before the warning dialog is shown, so
                        // onConfirmationAccepted can act on it.
                        OrderManager.getInstance().setOrderResponse(response);
                        showWarningDialog(response.getWarningMessage(), () -> onConfirmationAccepted());
                        return;
                    }
                    showOrderErrorDialog();
                    return;
                }
            } else {
                // A payment rejection clears the stored payment data and reloads the methods, then
                // falls through to the same rejected dialog as a plain rejection.
                clearPaymentData();
                reloadPaymentMethods();
            }
            showOrderRejectedDialog();
        }
    }

    /**
     * The reload flag is cleared as soon as it is read, so only one call recalculates. Later calls
     * use the cached info, or a new empty OrderPreliminaryInfo when none is cached.
     */
    private f_2<OrderPreliminaryInfo> getPreliminaryInfo() {
        if (needPreliminaryInfoReload) {
            needPreliminaryInfoReload = false;
            OrderManager orderManager = OrderManager.getInstance();
            return orderManager.calculatePreliminaryCost(orderManager.getOrderRequest()).A();
        }
        if (OrderManager.getInstance().getPreliminaryInfo() != null) {
            return f_2.Q(OrderManager.getInstance().getPreliminaryInfo());
        }
        return f_2.Q(new OrderPreliminaryInfo());
    }
}
