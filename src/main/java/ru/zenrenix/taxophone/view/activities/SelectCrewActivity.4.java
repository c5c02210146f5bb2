package ru.zenrenix.taxophone.view.activities;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import g.c.w.b;
import java.util.Queue;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.domain.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.domain.chat.ChatManager;
import ru.zenrenix.taxophone.domain.crews.CrewSelectionManager;
import ru.zenrenix.taxophone.domain.errors.ErrorReporter;
import ru.zenrenix.taxophone.domain.location.LocationHelper;
import ru.zenrenix.taxophone.domain.orders.OrderManager;
import ru.zenrenix.taxophone.domain.payment.PaymentManager;
import ru.zenrenix.taxophone.domain.trip.TripTracker;
import ru.zenrenix.taxophone.fragments.dialogs.CardAuthDialog;
import ru.zenrenix.taxophone.fragments.dialogs.CrewAvailabilityDialog;
import ru.zenrenix.taxophone.fragments.dialogs.DriverContactDialog;
import ru.zenrenix.taxophone.fragments.dialogs.LoadingDialog;
import ru.zenrenix.taxophone.fragments.dialogs.MessageDialog;
import ru.zenrenix.taxophone.fragments.dialogs.OrderCancelDialog;
import ru.zenrenix.taxophone.fragments.dialogs.OrderInfoDialog;
import ru.zenrenix.taxophone.fragments.dialogs.PaymentMethodDialog;
import ru.zenrenix.taxophone.fragments.dialogs.TripRatingDialog;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardAuthInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationCompletion;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationParams;
import ru.zenrenix.taxophone.utils.animation_utils.ContainerAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.utils.animation_utils.queue.core.AnimationQueueDispatcher;
import ru.zenrenix.taxophone.utils.animation_utils.queue.core.AnimationStep;
import ru.zenrenix.taxophone.view.activities.modes.OrderCreationMode;
import ru.zenrenix.taxophone.view.view.AccelerationView;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.map.maps.AppMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.order.ContainerState;
import ru.zenrenix.taxophone.view.view.order.CrewState;
import ru.zenrenix.taxophone.view.view.select_crew.BottomPanelView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewListView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportStateListener;

public class SelectCrewActivity extends BaseOrderActivity implements CrewListView.Listener, OrderContentView.Listener, AppMapView.Listener,
        MapViewTouchableLayer.TouchListener, OrderControlView.Listener, AccelerationView.AccelerationCompletedListener, BottomPanelView.Listener, BottomPanelView.StateListener,
        CardAuthDialog.Listener, OrderCancelDialog.Listener, TripRatingDialog.Callback, OrderInfoDialog.Listener, PaymentMethodDialog.Listener, DriverContactDialog.Listener, ChatView.Listener, CrewInfoView.Listener, SpecialTransportStateListener {
    private final g.c.w.a disposables2 = new g.c.w.a();

    private boolean crewStateSubscribed;

    private OrderContentView orderContentView;
    private CrewState currentCrewState;
    private OrderControlView orderControlView;
    private AccelerationView orderStatusView;
    private ChatView chatView;
    private BottomPanelView bottomPanelView;
    private ViewGroup bottomContainer;
    private ViewGroup rootContainer;
    private ViewGroup mapContainer;
    private ViewGroup draggableContainer;
    private InterceptableFrameLayout interceptLayout;
    private View crewsPanelView;
    private LoadingDialog crewsEvent;
    private ContainerAnimator animationQueue;
    private ComplexAnimatorController animatorController;
    private AnimationQueueDispatcher animationQueueDispatcher;
    private boolean chatAvailable;
    private AppMapView mapView;
    private int contentHeight;
    private float downTouchX;
    private PinView pinView;
    private CrewAvailabilityDialog crewAvailabilityDialog;
    private CrewInfoView contentPanel;
    private Handler handler;
    private Runnable hideRunnable;
    private OrderCreationMode orderMode;
    /**
     * Static, so the value is shared by every instance of this activity.
     */
    private static boolean chatEnabled;
    private Snackbar errorSnackbar;
    private boolean isSearchStarted;
    private Snackbar holdSuccessSnackbar;
    private boolean autoSearchActive;
    private boolean isCrewListUpdating;
    private View bottomDivider;
    private TextView statusTextView;
    private boolean isCrewsUpdating;
    private b animatorSubscription;
    /**
     * Starts true, and refreshOrderState sets it back to true.
     */
    private boolean canShowCrews = true;

    /** Завершаем поездку и переходим на финишный экран */
    private void onTripCompleted() {
        // Hint animations are stopped before the order, trip and route state they rely on is
        // cleared.
        stopHintAnimations();

        OrderManager.getInstance().clearOrderState();
        TripTracker.getInstance().reset();
        OrderManager.getInstance().clearCrewState();
        OrderManager.getInstance().clearRouteState();
        OrderManager.getInstance().clearTripState();
        cancelStatusSubscription();

        if (orderContentView != null) {
            orderContentView.setOrderState(null);
        }

        // The finish screen is started before this activity finishes, so the task is never left
        // without a screen.
        FinishOrderActivity.start(this);
        resetOrderViews();
        finish();
    }

    /** Отображаем снэкбар об изменении типа оплаты. */
    private void showPaymentTypeChangedSnackbar() {
        // Any loading dialog is closed first, so it does not cover the message.
        dismissPendingDialog();

        // Indefinite length: the message stays until dismissed or its action is used.
        errorSnackbar = Snackbar.Y(rootContainer, R.string.select_crew_status_view_payment_type_changed_msg, Snackbar.LENGTH_INDEFINITE);
        errorSnackbar.b0(R.string.app_error_dialog_btn, v -> onPaymentTypeChangedActionClick(v));
        View errorSnackbarView = errorSnackbar.C();
        TextView errorTextView = errorSnackbarView.findViewById(R.id.snackbar_text);
        // Allows up to 7 lines, so a long message is not cut short.
        errorTextView.setMaxLines(7);
        errorSnackbarView.setBackgroundColor(androidx.core.a.a.d(this, R.color.hold_fail_snack_bar_background_color));
        errorTextView.setTextColor(androidx.core.a.a.d(this, R.color.white));
        errorSnackbar.d0(androidx.core.a.a.d(this, R.color.white));

        // The cast assumes the snackbar view sits in a FrameLayout. Gravity TOP keeps the message
        // clear of the bottom panel.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) errorSnackbarView.getLayoutParams();
        layoutParams.gravity = Gravity.TOP;
        errorSnackbarView.setLayoutParams(layoutParams);

        errorSnackbar.O();
        vibrateShort();
    }

    /** Выполняем действие для состояния заказа; если видна панель ускорения, передаём действие ей. */
    private void dispatchPendingAction(OrdersHistoryActivity.Action nextAction) {
        // The penalty dialog is shown in addition to the action, not instead of it.
        if (OrderManager.getInstance().isPenaltyPending()) {
            showPenaltyDialog();
        }

        // While the acceleration panel is visible, the action is handed to onHistoryEntry instead
        // of running now. Only this branch checks nextAction for null.
        if (orderStatusView == null
            || orderStatusView.getDisplayState() != AccelerationView.DisplayState.VISIBLE) {
            if (nextAction != null) {
                nextAction.execute();
            }
        } else {
            onHistoryEntry(nextAction);
        }
    }

    private void hideAllContainers() {
        bottomContainer.setVisibility(View.GONE);
        interceptLayout.setVisibility(View.GONE);
        mapContainer.setVisibility(View.GONE);
        draggableContainer.setVisibility(View.GONE);
        // The crews panel is the only one left visible.
        crewsPanelView.setVisibility(View.VISIBLE);
    }

    private void updateOrderContentState() {
        // A restored order always opens in STATUS, even when crew selection is enabled.
        if (OrderManager.getInstance().isCrewSelectionEnabled() &&
            orderMode != OrderCreationMode.RESTORING_EXISTING_ORDER) {
            orderContentView.setAnimatingContainerState(ContainerState.SELECTION);
        } else {
            orderContentView.setAnimatingContainerState(ContainerState.STATUS);
        }
        applyConstraintsForMode();
    }

    private void hideOrderViews() {
        orderContentView.setVisibility(View.GONE);
        bottomContainer.setVisibility(View.GONE);
        // Alpha is restored to 1, so the views appear opaque when shown again, even if they were
        // hidden mid-fade.
        orderControlView.setAlpha(1.0f);
        orderContentView.setAlpha(1.0f);
    }

    private void updateChatVisibility() {
        // Chat opens only if it is enabled or has unread messages, is allowed for the order, is
        // not already visible, and the order is in a final state. Otherwise a visible chat is
        // closed.
        if ((chatEnabled || ChatManager.getInstance().hasUnreadMessages())
                && OrderManager.getInstance().isChatAvailable()
                && chatView != null &&
                chatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                && isOrderInFinalState()) {
            // The pending message is cleared before the chat opens.
            ChatManager.getInstance().setPendingMessage(null);
            onMapReady();
        } else if (chatView != null &&
                chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            closeChatView();
        }
    }

    /** Проверка изменения статуса оплаты. */
    private void checkPaymentStatusChanged() {
        OrderManager state = OrderManager.getInstance();

        Order order = state.getCurrentOrder();
        if (order != null && order.getPayment() != null) {
            PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();

            // The branches are ordered. A payment type change wins over a confirmation request,
            // but only while crews are not updating. While they are updating, the check falls
            // through to the confirmation and hold branches.
            if (!isCrewsUpdating && options.isPaymentTypeChanged()) {
                if (!isSearchStarted
                    && !order.isPaymentConfirmed()
                    && !order.isPaymentFailed()) {
                    // Latches for the life of this activity, so the payment type snackbar is shown
                    // at most once per instance.
                    isSearchStarted = true;
                    showPaymentTypeChangedSnackbar();
                }
            } else if (options.needsPaymentConfirmation()) {
                if (!autoSearchActive
                    && !order.isPaymentConfirmed()
                    && !order.isPaymentFailed()) {
                    // Latches like isSearchStarted, so the confirmation dialog is shown at most
                    // once per instance.
                    autoSearchActive = true;
                    showPaymentTypeChangedDialog();
                }
            } else if (!isCrewsUpdating && options.isHoldSuccessful()) {
                if (!order.isPaymentConfirmed() && !state.isHoldNotified()) {
                    // The hold notice flag lives in OrderManager rather than in this activity, so
                    // it outlives a recreated screen.
                    state.setHoldNotified();
                    showHoldSuccessSnackbar();
                }
            }
        }
    }

    private void clearPaymentCache() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        // With no current order there is no id to reset, and nothing is done.
        if (order != null) {
            PaymentManager.getInstance().resetPaymentStatus(order.getId());
            PaymentManager.getInstance().resetHoldStatus(order.getId());
            PaymentManager.getInstance().resetAuthStatus(order.getId());
        }
    }

    private void initAccelerationView() {
        orderStatusView = new AccelerationView(this);
        orderStatusView.setAccelerationCompletedListener(this);
    }

    private void hideAccelerationView() {
        orderStatusView.setVisibility(View.GONE);
    }

    private void finishPreliminaryCalculation(OrderPreliminaryInfo orderPreliminaryInfo) throws Exception {
        // Only acts while a cost is loading, so a repeated result does not show the cost again.
        if (orderContentView != null && orderContentView.isCostLoading()) {
            orderContentView.setCostLoading(false);
            orderContentView.showPreliminaryCost();
        }
    }

    private void expandOrderContent() {
        orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
        // The bottom panel is attached before the saved state is restored into it.
        attachToContainer(interceptLayout, bottomPanelView);
        restoreSavedState();
    }

    /**
     * Отображаем снэкбар об успешном холдировании.
     */
    private void showHoldSuccessSnackbar() {
        dismissPendingDialog();

        // Unlike the payment type message, this one hides by itself and has no vibration.
        holdSuccessSnackbar = Snackbar.Y(rootContainer, R.string.success_hold_dialog_msg, Snackbar.LENGTH_LONG);
        holdSuccessSnackbar.b0(R.string.app_error_dialog_btn, v -> onHoldSuccessActionClick(v));
        View errorSnackbarView = holdSuccessSnackbar.C();
        TextView errorTextView = errorSnackbarView.findViewById(R.id.snackbar_text);
        errorTextView.setMaxLines(7);

        errorSnackbarView.setBackgroundColor(androidx.core.a.a.d(this, R.color.hold_success_snack_bar_background_color));

        errorTextView.setTextColor(androidx.core.a.a.d(this, R.color.white));
        holdSuccessSnackbar.d0(androidx.core.a.a.d(this, R.color.white));

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) errorSnackbarView.getLayoutParams();
        layoutParams.gravity = Gravity.TOP;
        errorSnackbarView.setLayoutParams(layoutParams);
        holdSuccessSnackbar.O();
    }

    private void toggleLocationTracking() {
        if (LocationHelper.getInstance().isTracking()) {
            LocationHelper.getInstance().stopTracking();
        } else {
            LocationHelper.getInstance().startTracking();
        }
    }

    private void resolveOrderMode() {
        OrderManager orderState = OrderManager.getInstance();
        LocationHelper locationHelper = LocationHelper.getInstance();

        // Restoring an existing order takes priority over crew choice and auto-search.
        if (orderState.isRestoringOrder()) {
            orderMode = OrderCreationMode.RESTORING_EXISTING_ORDER;
        } else if (orderState.getOrderSettings().isCrewChoiceEnabled()) {
            // When crew choice is on but there is no location and no pending auto-search,
            // orderMode keeps its previous value. On a first run that is null.
            if (locationHelper.isEnabled() && locationHelper.hasLocation()) {
                orderMode = OrderCreationMode.CREATING_NEW_ORDER;
            } else if (orderState.isAutoSearchPending()) {
                // The pending flag is cleared as it is consumed, so auto-search mode is entered
                // once per request.
                orderState.setAutoSearchPending(false);
                orderMode = OrderCreationMode.CREATING_AUTO_SEARCH_ORDER;
            }
        } else if (orderState.isAutoSearchPending()) {
            orderState.setAutoSearchPending(false);
            orderMode = OrderCreationMode.CREATING_AUTO_SEARCH_ORDER;
        }
    }

    private void scheduleStateUpdate() {
        animationQueue.animate(createAnimationParams(null), this::updateOrderContentState);
    }

    private void refreshOrderState(OrderManager state) {
        orderControlView.refreshControls();
        orderContentView.getItemHeightForState();
        Order currentOrder = state.getCurrentOrder();

        // An order is followed only if it is created and tracked under its id as a string.
        // Otherwise the crew selection is shown.
        if (state.isOrderCreated()
                && currentOrder != null
                && state.isOrderTracked(String.valueOf(currentOrder.getId()))) {
            requestOrderState();
            saveOrderId();
        } else {
            showAvailableCrewsSelection();
        }

        // Reset on both paths.
        canShowCrews = true;
    }

    /**
     * Отображаем заглушку
     */
    private void showPlaceholderView() {
        // Made visible at zero alpha, so the placeholder takes part in layout but shows nothing
        // until its alpha is raised.
        crewsPanelView.setAlpha(0.0f);
        crewsPanelView.setVisibility(View.VISIBLE);
    }

    /**
     * Отображаем предупреждение об отмене поездки.
     */
    private void showOrderCancelledWarning() {
        MessageDialog dialog = new MessageDialog();
        dialog.setTitle(getString(R.string.finish_order_cancelled_warning_title));
        Order order = OrderManager.getInstance().getCurrentOrder();
        // With no order, or an empty cancel message, the generic warning text is used.
        String message = order != null ? order.getCancelMessage() : "";
        dialog.setMessage(TextUtils.isEmpty(message) ? getString(R.string.finish_order_cancelled_warning_msg) : message);
        dialog.setNeutralButtonText(getString(R.string.app_ok));
        dialog.setNeutralButtonListener(this::onCancelConfirmed);
        dialog.showSafely(getSupportFragmentManager(), null, this);
    }

    private void dismissPendingDialog() {
        if (crewsEvent != null && crewsEvent.isShown()) {
            crewsEvent.dismiss();
        }
    }

    private void initAnimators() {
        // Контроллер анимаций получает корневой контейнер после первой раскладки
        rootContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Unregister first, so the root is attached only once even though layout passes
                // repeat.
                rootContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                animatorController.attachRoot(rootContainer);
            }
        });
        animatorController = new ComplexAnimatorController();
        animationQueueDispatcher = new AnimationQueueDispatcher();
        animationQueue = new ContainerAnimator();
    }

    /**
     * Скрываем заглушку
     */
    private void hidePlaceholderView() {
        crewsPanelView.setVisibility(View.GONE);
    }

    private void handleCalculationError(Throwable throwable) throws Exception {
        ErrorReporter.getInstance().report(throwable);

        if (orderContentView != null) {
            orderContentView.setCostLoading(false);
        }
    }

    private void handlePaymentAuth(CardAuthInfo key) {
        if (key == null) {
            return;
        }

        String type = key.getAuthType();
        // A null or empty auth type means there is nothing to authorize. The same holds when
        // isAuthRequired is false, or the type is neither "amount" nor "web_form".
        if (type == null || TextUtils.isEmpty(type)) {
            return;
        }

        if (key.isAuthRequired()) {
            if (type.equals("amount")) {
                CardAuthDialog dialog = new CardAuthDialog();
                dialog.setListener(this);
                // Not cancelable, so the user has to answer the card check.
                dialog.setCancelable(false);
                dialog.showSafely(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG", this);
            } else if (type.equals("web_form")
                    && key.getAuthUrl() != null && !TextUtils.isEmpty(key.getAuthUrl())) {
                // The URL is stored before the activity starts, because no extras are passed to it
                // here.
                PaymentManager.getInstance().setAuthUrl(key.getAuthUrl());
                PaymentAuthActivity.start(this);
            }
        }
    }

    private void onCostCalculated(double cost) {
        // Any positive cost shows the availability dialog. Zero or a negative cost goes to crew
        // selection or the pre-order dialog.
        if (cost > 0) {
            showCrewAvailabilityDialog(getCancelReason());
        } else {
            if (CrewSelectionManager.getInstance().isSelectionEnabled()) {
                showSelectedCrewDialog(getCancelReason());
            } else {
                showPreOrderDialog(getCancelReason());
            }
        }
    }

    private void releaseSnackbars() {
        dismissPendingDialog();

        if (!disposables2.h()) {
            disposables2.k();
        }

        // Each snackbar is dismissed only if it was ever created.
        if (holdSuccessSnackbar != null) {
            holdSuccessSnackbar.s();
        }

        if (errorSnackbar != null) {
            errorSnackbar.s();
        }
    }

    private void initChatView() {
        chatView = new ChatView(this);
        chatView.setWorkMode(ChatView.WorkMode.STATE);
        chatView.setListener(this);
    }

    private void showChatView() {
        if (chatView != null) {
            chatView.setVisibility(View.VISIBLE);
            chatView.setDisplayState(AccelerationView.DisplayState.VISIBLE);
            chatView.setCrewInfo(OrderManager.getInstance().getCrewInfo());
            chatView.refresh();
        }
    }

    private void scheduleOrderRefresh() {
        OrderManager state = OrderManager.getInstance();
        // The no-argument Handler binds to the calling thread's looper. The refresh runs there
        // after 2000 ms.
        handler = new Handler();
        // The runnable is kept in a field, so the pending refresh can be referenced later.
        hideRunnable = () -> refreshOrderState(state);
        handler.postDelayed(hideRunnable, 2000);
    }

    private void handlePaymentFailure(Throwable throwable) {
        ErrorReporter.getInstance().report(throwable);
        Toast.makeText(this, R.string.activity_finish_order_payment_error, Toast.LENGTH_LONG).show();
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        // 0 is passed as the order id when there is no current order.
        PaymentManager.getInstance().onPaymentFailed(currentOrder != null ? currentOrder.getId() : 0);
    }

    private void showUpdateOrderError() {
        MessageDialog dialog = new MessageDialog();
        dialog.setTitle(getString(R.string.dialog_alert_title));
        dialog.setMessage(getString(R.string.update_order_error_message));
        dialog.setPositiveButtonText(getString(R.string.app_ok));
        dialog.setPositiveButtonListener(dialog::dismiss);
        dialog.showSafely(getSupportFragmentManager(), null, this);
    }

    private void animateCollapseTransition(AnimationParams params, AnimationCompletion.Listener listener) {
        Queue<AnimationStep> hideHandleQueue = animatorController.createHandleQueue(
                params,
                false,
                this::hideSheetHandle
        );

        Queue<AnimationStep> collapseQueue = animatorController.createQueue(
                params,
                ComplexAnimatorController.Animation.ACCELERATE_COLLAPSE,
                this::showOrderPanels,
                this::hideChatView
        );

        // The collapse and handle-hiding queues are passed together, with a single completion
        // listener.
        animationQueueDispatcher.play(collapseQueue, hideHandleQueue, listener);
    }

    private void initLocationButton() {
        bottomDivider.findViewById(R.id.current_location_button_clickable).setOnClickListener(v -> onBackClick(v));
        Drawable backImageDr = BitmapUtils.getTintedDrawable(R.drawable.icon_pointer_active, R.color.map_buttons_color);
        ((ImageView) findViewById(R.id.current_location_button_image)).setImageDrawable(backImageDr);
    }

    private void onAnimationFinished(AnimationCompletion.Listener listener) {
        // The panel is collapsed to status before the listener is told, so the listener sees the
        // final state. A null listener is allowed.
        collapseToStatusState();
        if (listener != null) {
            listener.onComplete();
        }
    }

    /**
     * Закрываем окно заказа и переходим в начальное состояние.
     */
    private void closeOrderControls() {
        orderControlView.close();
        finishOrderFlow();
    }

    /**
     * Показываем карту
     */
    private void showMap() throws Exception {
        if (mapView != null) {
            mapView.setMapVisible(true);
        }
    }

    /**
     * Обрабатываем полученные данные о статусе заказа.
     */
    private void handleOrderState() {
        // State updates are dropped, not queued, while the crew list is updating. The payment
        // check is skipped then as well.
        if (isCrewListUpdating) {
            return;
        }

        // Payment status is checked before the crew state is dispatched, on every update,
        // including when currentCrewState is null.
        checkPaymentStatusChanged();

        // A null state, or one not listed below, leads to no UI change.
        if (currentCrewState != null) {
            if (currentCrewState.equals(CrewState.ORDER_STATE_WAITING_HOLD)) {
                updateOrderControls();
            } else if (currentCrewState.equals(CrewState.AUTO_SEARCH)) {
                refreshAcceptedOrder();
            } else if (currentCrewState.equals(CrewState.AUTO_SEARCH_FOR_EXISTING_ORDER)) {
                resetOrderState();
            } else if (currentCrewState.equals(CrewState.NEW)) {
                OrderManager.getInstance().setPendingCrew(null);
                finishCrewsAnimation();
            } else if (currentCrewState.equals(CrewState.AUTO_SEARCH_CANCELED)) {
                onOrderFailed();
            } else if (currentCrewState.equals(CrewState.CHECKING_CREW_AVAILABILITY_CANCELED)) {
                onOrderReleased();
            } else if (currentCrewState.equals(CrewState.CREW_UNAVAILABLE)) {
                restoreCrewState();
            } else if (currentCrewState.equals(CrewState.CREW_AVAILABLE)) {
                onCrewAvailable();
            } else if (currentCrewState.equals(CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)) {
                dispatchPendingAction(this::updateUi);
            } else if (currentCrewState.equals(CrewState.MOVING_TO_SOURCE_ADDRESS)) {
                dispatchPendingAction(this::showDefaultOrderState);
            } else if (currentCrewState.equals(CrewState.CREW_AVAILABLE_AND_ASSIGNED)) {
                dispatchPendingAction(this::onCrewAssigned);
            } else if (currentCrewState.equals(CrewState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS)) {
                dispatchPendingAction(this::onOrderStateReset);
            } else if (currentCrewState.equals(CrewState.CREW_IS_ON_THE_WAY)) {
                dispatchPendingAction(this::showCrewAvailable);
            } else if (currentCrewState.equals(CrewState.ORDER_CALCULATION_COMPLETED)) {
                onOrderCompleted();
            } else if (currentCrewState.equals(CrewState.PAY_TYPE_DEFINED)) {
                onPayTypeDefined();
            } else if (currentCrewState.equals(CrewState.TRIP_COMPLETED)) {
                onTripCompleted();
            } else if (currentCrewState.equals(CrewState.ORDER_ABORTED)) {
                onOrderAborted();
            } else if (currentCrewState.equals(CrewState.ORDER_CANCELED)) {
                onOrderCancelled();
            } else if (currentCrewState.equals(CrewState.RESTORE_EXISTING_ORDER)) {
                refreshHints();
            } else if (currentCrewState.equals(CrewState.IN_QUEUE)) {
                onOrderInQueue();
            }
        }
    }

    /**
     * Показываем диалог с уведомлением о доступности экипажей для заказа.
     */
    private void showCrewAvailabilityDialog(CrewState state) {
        if (crewAvailabilityDialog == null) {
            crewAvailabilityDialog = new CrewAvailabilityDialog();
            // The listener is built only when the dialog is first created. onConfirm therefore
            // uses the state passed on that first call, even if later calls pass another state.
            crewAvailabilityDialog.setListener(new CrewAvailabilityDialog.Listener() {
                @Override
                public void onConfirm() {
                    if (CrewSelectionManager.getInstance().isSelectionEnabled()) {
                        showSelectedCrewDialog(state);
                    } else {
                        applyOrderState(state);
                    }
                }

                @Override
                public void onCancel() {

                }
            });
        }

        crewAvailabilityDialog.setMessage(CrewSelectionManager.getInstance().getCrewsMessage());

        // Prevents a second show of the reused dialog. The penalty event is logged only when the
        // dialog is actually shown.
        if (!crewAvailabilityDialog.isShown()
            && !crewAvailabilityDialog.isAdded()) {
            crewAvailabilityDialog.showSafely(getSupportFragmentManager(), null, this);
            sendPenaltyDialogEvent();
        }
    }

    private void animateCollapseBottomBlock(AnimationParams params, AnimationCompletion.Listener callback) {
        // When the bottom container is GONE nothing is played, and the callback is never invoked.
        if (bottomContainer.getVisibility() != View.GONE) {
            Queue<AnimationStep> fadeOutQueue = animatorController.createFadeOutQueue();
            Queue<AnimationStep> collapseQueue = animatorController.createQueue(
                    params,
                    ComplexAnimatorController.Animation.COLLAPSE_BOTTOM_BLOCK
            );
            animationQueueDispatcher.play(collapseQueue, fadeOutQueue, callback);
        }
    }

    private void initCrewInfoView() {
        contentPanel = new CrewInfoView(this);
        contentPanel.setListener(this);
    }

    private void hideLoadingView() {
        crewsPanelView.setVisibility(View.GONE);
    }

    private void reportAcceleration() {
        Bundle params = new Bundle();
        // Logged under the "value" key of the "on_accelerate" event.
        params.putDouble("value", orderStatusView.getLastAccelerationValue());
        AnalyticsManager.getInstance().logEvent("on_accelerate", params);
    }
}
