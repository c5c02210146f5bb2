package ru.zenrenix.taxophone.view.activities;
import android.location.Location;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.drawerlayout.widget.DrawerLayout;
import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import java.util.List;
import java.util.concurrent.TimeUnit;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.billing.BillingManager;
import ru.zenrenix.taxophone.core.crews.CrewsManager;
import ru.zenrenix.taxophone.core.orders.OrderManager;
import ru.zenrenix.taxophone.core.payment.PaymentManager;
import ru.zenrenix.taxophone.core.settings.AppPreferences;
import ru.zenrenix.taxophone.core.special_transport.SpecialTransportManager;
import ru.zenrenix.taxophone.core.tracking.TrackingManager;
import ru.zenrenix.taxophone.fragments.dialogs.ActionDialog;
import ru.zenrenix.taxophone.fragments.dialogs.AlertMessageDialog;
import ru.zenrenix.taxophone.fragments.dialogs.ConfirmDialog;
import ru.zenrenix.taxophone.fragments.dialogs.HoldConfirmDialog;
import ru.zenrenix.taxophone.fragments.dialogs.InsufficientFundsDialog;
import ru.zenrenix.taxophone.fragments.dialogs.InsufficientFundsRefillDialog;
import ru.zenrenix.taxophone.fragments.dialogs.LaunchTypeDialog;
import ru.zenrenix.taxophone.fragments.dialogs.MessageDialog;
import ru.zenrenix.taxophone.fragments.dialogs.OrderFinishedDialog;
import ru.zenrenix.taxophone.fragments.dialogs.PromptDialog;
import ru.zenrenix.taxophone.fragments.dialogs.SelectionDialog;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderRoute;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.ActiveOrder;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationListeners;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationQueue;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimations;
import ru.zenrenix.taxophone.view.activities.order.OrderOpenMode;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.SlidingPanelView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.map.maps.CrewsMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.model.AnimatingState;
import ru.zenrenix.taxophone.view.view.model.CrewState;
import ru.zenrenix.taxophone.view.view.model.MapPoint;
import ru.zenrenix.taxophone.view.view.model.MarkersDisplayingType;
import ru.zenrenix.taxophone.view.view.model.PointType;
import ru.zenrenix.taxophone.view.view.select_crew.BottomPanelView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.ContentPanelView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewListView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportStateListener;

/**
 * Screen for choosing a crew and following an order; it reacts to crew, order, map, panel and
 * dialog events through the listener interfaces it implements.
 */
public class SelectCrewActivity extends BaseMenuActivity implements CrewListView.Listener, OrderContentView.Listener, CrewsMapView.Listener, MapViewTouchableLayer.Listener, OrderControlView.Listener, SlidingPanelView.Listener, BottomPanelView.Listener, BottomPanelView.Callback, ConfirmDialog.Listener, LaunchTypeDialog.Listener, MessageDialog.Callback, ActionDialog.Listener, SelectionDialog.Listener, PromptDialog.Listener, ChatView.Listener, ContentPanelView.Listener, SpecialTransportStateListener {
    private final CompositeDisposable disposables = new CompositeDisposable();
    private Vibrator vibrator;
    private OrderOpenMode orderMode;
    private Disposable orderDisposable;

    /**
     * Static, so its value is shared by every instance of this activity, not reset per screen.
     */
    private static boolean chatEnabled;
    private boolean ignoreTouchSecondary = false;
    private Disposable animatorSubscription;

    /**
     * Kept so that code shrinking does not remove or rename the constants.
     */
    @Keep
    private enum CrewsChoice {
        AVAILABLE,
        UNAVAILABLE,
        UNKNOWN
    }

    /**
     * Starts as UNKNOWN, and updateCrewsAnimation does nothing until a check sets AVAILABLE or
     * UNAVAILABLE.
     */
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;
    private boolean isCrewSelectionActive;

    private int lastKnownCount;
    private int currentOffset;

    private OrderFinishedDialog onOrderFinished;

    private boolean canShowCrews = true;

    private HoldConfirmDialog crewsEvent;
    private CrewState currentCrewState;
    private CrewState previousCrewState;

    /**
     * Stays true until the first switch to CREW_UNAVAILABLE on a restored order, so only that
     * first switch skips the animation.
     */
    private boolean awaitingFirstCrewsCheck = true;

    private ViewGroup bottomContainer;
    private InterceptableFrameLayout interceptLayout;
    private CrewsMapView mapView;
    private MapViewTouchableLayer touchableMapLayer;
    private OrderControlView orderControlView;
    private OrderContentView orderContentView;
    private BottomPanelView bottomPanelView;
    private CrewListView crewListView;
    private ContentPanelView contentPanel;
    private SlidingPanelView orderStatusView;
    private AnimationQueue animationQueue;
    private View badgeView;
    private TextView badgeCountText;
    private View crewsPanelView;
    private ViewGroup draggableContainer;
    private ChatView chatView;
    private PinView pinView;
    private View dividerView;
    private TextView lowerHintView;
    private TextView midHintView;
    private TextView bottomHintView;
    private boolean hintsShown;
    private Handler delayHandler;
    private Runnable delayedRunnable;
    private boolean crewStateSubscribed;
    private boolean crewsRefreshPending;
    private boolean chatAvailable;

    /**
     * Crews are marked loaded on every call. The map is redrawn only when the chat panel is fully
     * hidden, so crew markers do not replace the chat view of the map.
     */
    private void refreshOrdersList(List orderStates) throws Exception {
        CrewsManager.getInstance().setCrewsLoaded(true);
        if (mapView != null && chatView != null && chatView.getDisplayState() == SlidingPanelView.DisplayState.HIDDEN) {
            mapView.showCrews();
            mapView.refresh();
        }
    }

    /**
     * Setting canShowCrews to false first makes isAllPanelsHidden return false while the state is
     * rebuilt.
     */
    private void restoreCrewState() {
        canShowCrews = false;
        stopHintAnimations();
        OrderManager orders = OrderManager.getInstance();
        // The selected crew is handed to the order and cleared only outside selection mode, so an
        // ongoing pick is kept.
        if (orders.getSelectedCrew() != null && !isCrewSelectionActive) {
            orders.applySelectedCrew(orders.getSelectedCrew());
            removeSelectedCrew();
        }
        if (!isCrewSelectionActive) {
            if (!orders.isOrderConfirmed() && orderMode == OrderOpenMode.RESTORING_EXISTING_ORDER) {
                orderControlView.showRestoringState();
            } else {
                orderControlView.showCrewsSearch(isCrewStateChanged());
            }
        }
        // Crew, tracking and status streams stop before subscribeToOrders, so the old and new
        // subscriptions never run together.
        orders.stopCrewsUpdates();
        TrackingManager.getInstance().stop();
        cancelStatusSubscription();
        subscribeToOrders();
        CrewState previous = previousCrewState;
        CrewState unavailable = CrewState.CREW_UNAVAILABLE;
        // Runs only on the switch into CREW_UNAVAILABLE, not on each repeated report of it.
        if (previous != unavailable && currentCrewState == unavailable) {
            // On the first check of a restored order the end callback runs directly, without
            // animating to selection.
            if (awaitingFirstCrewsCheck && orderMode == OrderOpenMode.RESTORING_EXISTING_ORDER) {
                awaitingFirstCrewsCheck = false;
                createAnimationCallback().onAnimationEnd();
            } else {
                if (orderContentView.isInfoExpanded() && !AppPreferences.getInstance().isPanelLocked()) {
                    orderContentView.collapseInfo();
                }
                animateToSelection(createAnimationParams(null), createAnimationCallback());
            }
        }
        crewListView.setSelectionMode(OrderManager.getInstance().getSelectedCrew() != null && orderContentView.getAnimatingState() == AnimatingState.SELECTION);
    }

    private void startTimeoutTimer() {
        // The timer runs on the io scheduler, but clearUserInteracted runs on the main thread
        // because it touches the UI. It is added to disposables so it is disposed along with the
        // rest.
        orderDisposable = Completable.timer(5, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> clearUserInteracted());
        disposables.add(orderDisposable);
    }

    private void updateOrderBadge() {
        // Visibility follows isAnyOrderActive, while the count is set even when the badge is
        // hidden.
        badgeView.setVisibility(isAnyOrderActive() ? View.VISIBLE : View.GONE);
        badgeCountText.setText(String.valueOf(getTotalOrdersCount()));
    }

    private void installRootTouchListener() {
        draggableContainer.setOnTouchListener((view, event) -> onMapTouch(view, event));
    }

    private int getTotalOrdersCount() {
        // Special transport orders count only when that feature is enabled, e.g. 2 active orders
        // plus 1 special transport order gives 3.
        return OrderManager.getInstance().getActiveOrdersCount() + (isSpecialTransportEnabled() ? SpecialTransportManager.getInstance().getOrdersCount() : 0);
    }

    private void scheduleCrewsUpdate() {
        animationQueue.animateToCollapsed(createAnimationParams(null), () -> collapseContainer());
    }

    /**
     * A panel that is in any state other than VISIBLE, such as mid-slide, counts as hidden here.
     */
    private boolean isAllPanelsHidden() {
        return canShowCrews
                && chatView.getDisplayState() != SlidingPanelView.DisplayState.VISIBLE
                && contentPanel.getDisplayState() != SlidingPanelView.DisplayState.VISIBLE
                && orderStatusView.getDisplayState() != SlidingPanelView.DisplayState.VISIBLE;
    }

    private void updateOrderControls() {
        if (orderControlView != null) {
            orderControlView.updateButtons(isCrewStateChanged());
        }
    }

    private void showLaunchTypeDialog() {
        LaunchTypeDialog dialog = new LaunchTypeDialog();
        dialog.setListener(this);
        // Not cancelable, so the dialog closes only through a choice reported to the listener.
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "LAUNCH_TYPE_DIALOG_TAG");
    }

    private void updateBadgeForOrders(List<ActiveOrder> orders) {
        if (isAnyOrderActive()) {
            // A null list counts as 0. With no special transport orders and an empty list the
            // badge is hidden even though an order is active.
            int totalOrders = (isSpecialTransportEnabled() ? SpecialTransportManager.getInstance().getOrdersCount() : 0) + (orders != null ? orders.size() : 0);
            badgeView.setVisibility(totalOrders > 0 ? View.VISIBLE : View.GONE);
            badgeCountText.setText(String.valueOf(totalOrders));
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

    private void installInterceptTouchListener() {
        interceptLayout.setOnTouchListener((view, event) -> handleDragTouch(view, event));
    }

    private void showOrderPanels() {
        // The control view is made visible at alpha 0, so it stays transparent until its alpha is
        // raised, as restoreMainPanels does.
        orderControlView.setAlpha(0);
        orderContentView.setVisibility(View.VISIBLE);
        orderControlView.setVisibility(View.VISIBLE);
        bottomContainer.setVisibility(View.VISIBLE);
        collapseToStatusState();
    }

    private void restoreMainPanels() {
        orderControlView.setAlpha(1);
        orderContentView.setAlpha(1);
        attachPanel(bottomContainer, orderControlView);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        orderControlView.setVisibility(View.VISIBLE);
        orderContentView.setVisibility(View.VISIBLE);
        menuEnabled = true;
        // chatEnabled is static, so this affects every instance of this activity.
        chatEnabled = false;
        // STATUS is set only when no collapse or expand is running, so an animation in progress is
        // not cut short.
        if (!orderContentView.isCollapsing() && !orderContentView.isExpanding()) {
            orderContentView.setAnimatingContainerState(AnimatingState.STATUS);
        }
    }

    private void expandOrderPanel() {
        orderContentView.setAnimatingContainerState(AnimatingState.EXPANDED);
        attachPanel(interceptLayout, orderStatusView);
        setSoftInputPan();
    }

    private void refreshOrderState() {
        // State, crew location and chat updates stop before the views are refreshed, so no update
        // arrives during the refresh.
        OrderManager.getInstance().stopStateUpdates();
        OrderManager.getInstance().stopCrewLocationUpdates();
        OrderManager.getInstance().stopChatUpdates();
        // Animates to STATUS only from a settled state that is neither STATUS nor MAXIMIZED, with
        // the chat not shown.
        boolean shouldAnimateToStatus = orderContentView.getAnimatingState() != AnimatingState.STATUS && orderContentView.getAnimatingState() != AnimatingState.MAXIMIZED && chatView.getDisplayState() != SlidingPanelView.DisplayState.VISIBLE && !orderContentView.isCollapsing() && !orderContentView.isExpanding();
        if (shouldAnimateToStatus) {
            animateToStatus(createAnimationParams(null), () -> showCheckingCrewAvailability());
        }
        if (orderControlView != null) {
            orderControlView.showOrderState(isCrewStateChanged());
        }
        if (OrderManager.getInstance().isChatAvailable()) {
            updateChatIcon(false);
            updateMessageCounter(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getCreatedOrder());
            }
        }
        showOrderUpdating();
        // Only on entering IN_QUEUE while collapsed; repeated IN_QUEUE reports do not animate
        // again.
        if (previousCrewState != CrewState.IN_QUEUE && currentCrewState == CrewState.IN_QUEUE && orderContentView.getAnimatingState() == AnimatingState.COLLAPSED) {
            animateToSelection(createAnimationParams(null), () -> hideOrderContent());
        }
    }

    private void showCrewDeclinedDialog() {
        AlertMessageDialog dialog = new AlertMessageDialog();
        dialog.setTitle(getString(R.string.dialog_alert_title));
        dialog.setMessage(getString(R.string.order_state_crew_declined));
        dialog.setButtonText(getString(R.string.app_ok));
        dialog.showDialog(getSupportFragmentManager(), null, this);
    }

    private void updatePinPoint(PointType pointType, OrderRoute order) {
        if (order != null && pointType != null) {
            int pointIndex = order.getCurrentPointIndex();
            // This is the last point index, e.g. 3 points give index 2. ARRIVAL at index 2 uses
            // point 1, and any earlier index uses point 2.
            int totalPoints = order.getPointsCount() - 1;
            // Other point types, or a null route or type, leave the pin unchanged.
            switch (pointType) {
                case DEPARTURE:
                    pinView.setPoint(0);
                    break;
                case ARRIVAL:
                    if (pointIndex == totalPoints) {
                        pinView.setPoint(1);
                    } else {
                        pinView.setPoint(2);
                    }
                    break;
            }
        }
    }

    private void setupScreenHeightListener() {
        final View contentView = findViewById(android.R.id.content);
        // The height is known only after layout, and the listener removes itself so the height is
        // taken once.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int screenHeight = contentView.getHeight();
                if (orderContentView != null) {
                    orderContentView.setScreenHeight(screenHeight);
                }
            }
        });
    }

    /**
     * Shows the confirm button bound to the action, while createImmediateAction only sets the
     * click action.
     */
    private AnimationListeners.Callback createDelayedAction(Runnable action) {
        return () -> showConfirmButton(action);
    }

    private void expandOrderAnimated() {
        orderContentView.setAnimatingContainerState(AnimatingState.EXPANDED);
        applyConstraintsForMode();
    }

    /**
     * A null result shows an error and false does nothing. On true the status subscription is
     * cancelled before crew updates are subscribed.
     */
    private void onCrewsCheckResult(Boolean available) throws Exception {
        if (available == null) {
            showCreateOrderError();
        } else if (available) {
            cancelStatusSubscription();
            toggleLocationTracking();
            subscribeToCrewUpdates();
            handleOrderState();
        }
    }

    private void onCrewsAnimationEnd() {
        clearCrewSelection();
        subscribeToOrders();
        resetOrderViews();
        if (orderStatusView != null) {
            orderStatusView.stopUpdating();
        }
        // Cleared here so a later crews refresh can be scheduled again.
        crewsRefreshPending = false;
        // The declined dialog appears only if the crew had been assigned, was on its way, or had
        // arrived before the return to crew search.
        if (previousCrewState != null && (previousCrewState.equals(CrewState.CREW_AVAILABLE_AND_ASSIGNED)
                || previousCrewState.equals(CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)
                || previousCrewState.equals(CrewState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS))) {
            showCrewDeclinedDialog();
        }
        if (orderControlView != null) {
            orderControlView.updateButtons(isCrewStateChanged());
        }
        // Map padding is changed only when no panel is animating or visible, so it follows the
        // bottom inset alone.
        if (mapView != null && areAllPanelsIdle()) {
            mapView.setBottomPadding(getBottomInsetHeight());
        }
        if (orderStatusView != null && orderStatusView.isListeningOrderState()) {
            orderStatusView.setListenOrderStateUpdate(false);
            orderStatusView.resetAcceleration();
            orderStatusView.setCanAccelerate(true);
        }
        if (orderContentView != null) {
            orderContentView.refresh();
        }
        // A penalty dialog can follow the declined dialog in the same pass.
        if (OrderManager.getInstance().hasPenalty()) {
            showPenaltyDialog();
        }
    }

    /**
     * Both dialogs are not cancelable, so the user must refill or close. Each path drops the
     * pending order and leaves this screen.
     */
    private void showInsufficientFundsDialog() {
        ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialog dialog;
        String tag;
        if (canRefillFunds()) {
            InsufficientFundsRefillDialog refillDialog = new InsufficientFundsRefillDialog();
            refillDialog.setCancelable(false);
            refillDialog.setListener(new InsufficientFundsRefillDialog.Listener() {
                @Override
                public void onRefillClick() {
                    SelectCrewActivity.this.cleanupBeforeExit();
                    OrderManager.getInstance().setPendingOrder(null);
                    // After a refill, retryOrderAfterRefill is passed as the callback, so the
                    // order is retried only after this activity has finished.
                    FundsFillingActivity.start(SelectCrewActivity.this, SelectCrewActivity.this::retryOrderAfterRefill);
                    SelectCrewActivity.this.finish();
                }

                @Override
                public void onCloseClick() {
                    SelectCrewActivity.this.cleanupBeforeExit();
                    OrderManager.getInstance().setPendingOrder(null);
                    MainActivity.start(SelectCrewActivity.this);
                    SelectCrewActivity.this.finish();
                }
            });
            dialog = refillDialog;
            tag = "INSUFFICIENT_FUNDS_REFILL_DIALOG_TAG";
        } else {
            InsufficientFundsDialog payDialog = new InsufficientFundsDialog();
            payDialog.setCancelable(false);
            payDialog.setOnCloseListener(this::exitToMainAndClear);
            dialog = payDialog;
            tag = "INSUFFICIENT_FUNDS_DIALOG_TAG";
        }
        dialog.show(getSupportFragmentManager(), tag);
    }

    private void resizeOrderContainer() {
        int screenHeight = ScreenUtils.getScreenHeight();
        ViewGroup.LayoutParams containerParams = bottomContainer.getLayoutParams();
        // The container gets the full screen height rather than wrapping its content.
        containerParams.height = screenHeight;
        bottomContainer.setLayoutParams(containerParams);
        bottomContainer.requestLayout();
        chatView.setCreatedOrder(OrderManager.getInstance().getCreatedOrder());
    }

    /**
     * Returns false when no order has been created.
     */
    private boolean isOrderInFinalState() {
        Order order = OrderManager.getInstance().getCreatedOrder();
        if (order != null) {
            return Order.getFinalStates().contains(order.getState());
        }
        return false;
    }

    private AnimationListeners.Callback createImmediateAction(Runnable action) {
        return () -> setConfirmClickAction(action);
    }

    private void hideOrderStatusView() {
        orderStatusView.setVisibility(View.GONE);
    }

    private void expandInterceptedPanels() {
        orderContentView.setAnimatingContainerState(AnimatingState.EXPANDED);
        attachPanel(interceptLayout, orderStatusView);
        setSoftInputPan();
    }

    /**
     * Does nothing while any panel is busy or visible. If the content is not collapsed, the end
     * step runs only after the collapse.
     */
    private void finishCrewsAnimation() {
        if (orderContentView != null && areAllPanelsIdle()) {
            if (orderContentView.getAnimatingState() != AnimatingState.COLLAPSED) {
                collapseOrderPanel(() -> onCrewsAnimationEnd());
            } else {
                onCrewsAnimationEnd();
            }
        }
    }

    private void showUnableToCancelDialog() {
        AlertMessageDialog dialog = new AlertMessageDialog();
        dialog.setTitle(getString(R.string.dialog_about_unable_to_cancel_order_title));
        dialog.setMessage(getString(R.string.dialog_about_unable_to_cancel_order_msg));
        dialog.setButtonText(getString(R.string.app_ok));
        dialog.showDialog(getSupportFragmentManager(), null, this);
    }

    private void showReferralWarning() {
        if (hasReferralLink()) {
            showWarning(getString(R.string.activity_referral_link_warning_current_order));
        }
    }

    /**
     * The chat view's count takes precedence. The manager's count is used only when the view
     * reports 0 and checkOrderUnread is false, and the result is 0 whenever chat is unavailable.
     */
    private int getUnreadChatCount(boolean checkOrderUnread) {
        int count = 0;
        if (OrderManager.getInstance().isChatAvailable()) {
            if (chatView != null) {
                count = chatView.getUnreadCount();
            }
            if (count == 0 && !checkOrderUnread) {
                count = OrderManager.getInstance().getUnreadMessagesCount();
            }
        }
        return count;
    }

    private void collapseOrderAnimated() {
        orderContentView.setAnimatingContainerState(AnimatingState.COLLAPSED);
        applyConstraintsForMode();
    }

    private void resetOrderState() {
        stopHintAnimations();
        // The chat is hidden before its update stream stops.
        if (chatView.getDisplayState() == SlidingPanelView.DisplayState.VISIBLE) {
            hideChat();
        }
        OrderManager.getInstance().stopCrewsUpdates();
        TrackingManager.getInstance().stop();
        OrderManager.getInstance().stopStateUpdates();
        OrderManager.getInstance().stopCrewLocationUpdates();
        OrderManager.getInstance().stopChatUpdates();
        orderControlView.reset();
        // Every update stream and the tracking stop before finishOrder.
        finishOrder();
        releaseSnackbars();
    }

    private void showCreateOrderError() {
        AlertMessageDialog dialog = new AlertMessageDialog();
        dialog.setTitle(getString(R.string.available_crews_status_create_order_error_title));
        dialog.setMessage(getString(R.string.available_crews_status_create_order_error_message));
        dialog.setButtonText(getString(R.string.app_ok));
        dialog.setOnButtonClickListener(this::exitToMain);
        dialog.showDialog(getSupportFragmentManager(), null, this);
    }

    private void vibrateShort() {
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(250);
        }
    }

    /**
     * Returns false if any core view is still null. A null display state counts as not visible.
     */
    private boolean areAllPanelsIdle() {
        return orderContentView != null && chatView != null && orderStatusView != null && bottomPanelView != null
                && !orderContentView.isExpanding()
                && !orderContentView.isCollapsing()
                && !orderContentView.isShowingStatus()
                && !orderContentView.isShowingSelection()
                && !orderContentView.isMaximizing()
                && !orderContentView.isMinimizing()
                && !orderContentView.isResizing()
                && (chatView.getDisplayState() == null || !chatView.getDisplayState().equals(SlidingPanelView.DisplayState.VISIBLE))
                && (contentPanel.getDisplayState() == null || !contentPanel.getDisplayState().equals(SlidingPanelView.DisplayState.VISIBLE))
                && (orderStatusView.getDisplayState() == null || !orderStatusView.getDisplayState().equals(SlidingPanelView.DisplayState.VISIBLE))
                && (bottomPanelView.getDisplayState() == null || !bottomPanelView.getDisplayState().equals(SlidingPanelView.DisplayState.VISIBLE));
    }

    private Single<Boolean> checkPaymentAvailability() {
        // When no payment check is needed, true is emitted at once without calling PaymentManager.
        return OrderManager.getInstance().isPaymentCheckRequired() ? PaymentManager.getInstance().checkPaymentAvailable() : Single.just(true);
    }

    private void hideCrewsPanel() {
        crewsPanelView.setVisibility(View.GONE);
    }

    private void onLocationUpdated(Location location) {
        // The location is stored before the views use it, and the map switches to CHAT markers.
        OrderManager.getInstance().setLastLocation(location);
        if (contentPanel != null) {
            contentPanel.setLocation(location);
        }
        if (mapView != null) {
            mapView.setMapVisible(true);
            mapView.setMarkersDisplayingType(MarkersDisplayingType.CHAT);
            mapView.refresh();
        }
    }

    private void showTextInfo() {
        orderContentView.getTextInfoView().setVisibility(View.VISIBLE);
        orderContentView.getTextInfoView().setAlpha(1f);
    }

    private void refreshHints() {
        showCrewsHints();
        subscribeToCrewUpdates();
    }

    private void showOrderDataError() {
        AlertMessageDialog dialog = new AlertMessageDialog();
        dialog.setTitle(getString(R.string.available_crews_status_create_order_error_title));
        dialog.setMessage(getString(R.string.available_crews_status_create_order_data_error_message));
        dialog.setButtonText(getString(R.string.app_ok));
        dialog.setOnButtonClickListener(this::exitToMain);
        dialog.showDialog(getSupportFragmentManager(), null, this);
    }

    /**
     * True only when an order exists without details; no order gives false.
     */
    private boolean isOrderMissingDetails() {
        Order order = OrderManager.getInstance().getCreatedOrder();
        return order != null && order.getDetails() == null;
    }

    private void stopHintAnimations() {
        // If hints were never shown there is nothing to fade or cancel.
        if (!hintsShown) return;

        ViewAnimations.fade(dividerView, false, null);
        ViewAnimations.fade(midHintView, false, null);
        ViewAnimations.fade(lowerHintView, false, null);
        ViewAnimations.fade(bottomHintView, false, null);

        // Removing the callback keeps the delayed hint step from firing after the hints are
        // hidden. Nulling the handler prevents a second removal.
        if (delayHandler != null && delayedRunnable != null) {
            delayHandler.removeCallbacks(delayedRunnable);
            delayHandler = null;
            delayedRunnable = null;
        }
    }

    private void updateCrewsAnimation() {
        // UNKNOWN leaves the panel as it is.
        if (crewsChoice == CrewsChoice.AVAILABLE) {
            animationQueue.animateToExpanded(createAnimationParams(null), () -> expandOrderAnimated());
        } else if (crewsChoice == CrewsChoice.UNAVAILABLE) {
            animationQueue.animateToCollapsed(createAnimationParams(null), () -> collapseOrderAnimated());
        }
    }

    private void showOrderStatusView() {
        orderStatusView.setVisibility(View.VISIBLE);
        orderStatusView.setAlpha(1f);
    }

    private void showPaymentTypeChangedDialog() {
        // Kept in crewsEvent and not cancelable. Only confirming triggers requestPaymentCheck.
        crewsEvent = new HoldConfirmDialog();
        crewsEvent.setTitle(R.string.select_crew_status_view_payment_type_changed_title);
        crewsEvent.setMessage(R.string.select_crew_status_view_hold_confirm_wait);
        crewsEvent.setButtonText(R.string.select_crew_status_view_hold_confirm_wait_ok_button);
        crewsEvent.setOnConfirmListener(() -> requestPaymentCheck());
        crewsEvent.setCancelable(false);
        crewsEvent.showDialog(getSupportFragmentManager(), null, this);
    }

    private boolean canRefillFunds() {
        ru.zenrenix.taxophone.core.billing.models.BalanceInfo billingInfo = BillingManager.getInstance().getBalanceInfo();
        // Without balance info, refilling is treated as unavailable.
        return (billingInfo != null && billingInfo.isRefillAvailable());
    }

    private void hideMenuViews() {
        menuButton.setVisibility(View.GONE);
        badgeView.setVisibility(View.GONE);
    }

    private void showOrderControls() {
        chatView.setVisibility(View.GONE);
        orderControlView.setAlpha(0);
        orderContentView.setVisibility(View.VISIBLE);
        orderControlView.setVisibility(View.VISIBLE);
        bottomContainer.setVisibility(View.VISIBLE);
        interceptLayout.setVisibility(View.VISIBLE);
    }

    private void updateDriverLocation(Location location) {
        // The camera follows only while a crew is tracked and a location is known.
        if (OrderManager.getInstance().getTrackedCrew() != null && location != null) {
            MapPoint coordinate = new MapPoint();
            coordinate.setLatitude(location.getLatitude());
            coordinate.setLongitude(location.getLongitude());
            if (mapView != null) {
                mapView.moveCamera(coordinate, true);
            }
        }
    }

    private void enableMapInteraction() {
        orderContentView.setAnimatingContainerState(AnimatingState.EXPANDED);
        orderContentView.restoreContent();
        // Clearing ignoreTouchSecondary and leaving selection mode together give map touches back
        // to the user.
        ignoreTouchSecondary = false;
        touchableMapLayer.setMapUserInteractionEnabled(true);
        crewListView.setSelectionMode(false);
    }
}
