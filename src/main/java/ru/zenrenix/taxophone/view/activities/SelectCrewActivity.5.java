package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import g.c.f_2;
import g.c.w.b;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.core.contacts.ContactsManager;
import ru.zenrenix.taxophone.core.crew_types.CrewTypesManager;
import ru.zenrenix.taxophone.core.crews.CrewsManager;
import ru.zenrenix.taxophone.core.errors.ErrorReporter;
import ru.zenrenix.taxophone.core.location.LocationManager;
import ru.zenrenix.taxophone.core.orders.OrderManager;
import ru.zenrenix.taxophone.core.orders.api.errors.NoPhoneException;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.fragments.dialogs.ActionDialog;
import ru.zenrenix.taxophone.fragments.dialogs.ChoiceDialog;
import ru.zenrenix.taxophone.fragments.dialogs.ConfirmDialog;
import ru.zenrenix.taxophone.fragments.dialogs.InfoDialog;
import ru.zenrenix.taxophone.fragments.dialogs.MessageDialog;
import ru.zenrenix.taxophone.fragments.dialogs.PreOrderDialog;
import ru.zenrenix.taxophone.fragments.dialogs.ResultDialog;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.DraftOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.CallUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationParams;
import ru.zenrenix.taxophone.utils.animation_utils.FadeAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.utils.animation_utils.queue.core.AnimationQueueDispatcher;
import ru.zenrenix.taxophone.utils.animation_utils.queue.core.QueuedAnimation;
import ru.zenrenix.taxophone.view.activities.modes.OrderMode;
import ru.zenrenix.taxophone.view.view.OrderStatusView;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.TouchInterceptor;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.maps.factory.MapViewFactory;
import ru.zenrenix.taxophone.view.view.select_crew.BottomPanelView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewListView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportStateListener;
import ru.zenrenix.taxophone.view.view.states.AnimatingOrderState;
import ru.zenrenix.taxophone.view.view.states.ContainerState;
import ru.zenrenix.taxophone.view.view.states.OrderState;

/**
 * Screen for choosing a crew and following an order's progress. It implements the listener
 * interfaces of its own panels and dialogs, so they all call back into this single instance.
 */
public class SelectCrewActivity extends BaseActivity implements CrewListView.Listener, OrderContentView.Listener,
        BaseMapView.Listener, MapViewTouchableLayer.Listener,
        OrderControlView.Listener, OrderStatusView.Listener, BottomPanelView.CloseListener,
        BottomPanelView.Listener, ActionDialog.Listener, InfoDialog.Listener, MessageDialog.Listener,
        ChoiceDialog.Listener, ConfirmDialog.Listener, ResultDialog.Listener, ChatView.Listener,
        CrewInfoView.Listener, SpecialTransportStateListener {

    /**
     * These static fields are set by the start methods before startActivity, so the new instance
     * can read them. They are shared by every instance and outlive the one that started.
     */
    private static boolean chatEnabled;
    private static OrdersHistoryActivity.Callback onTouchTap;
    private static WeakReference<OrdersHistoryActivity.Callback> ordersHistoryListenerRef;
    private final g.c.w.a disposables = new g.c.w.a();
    private final g.c.w.a disposables2 = new g.c.w.a();
    private boolean ignoreTouch = false;
    private ViewGroup bottomContainer;
    private OrderContentView orderContentView;
    private CrewListView crewListView;
    private OrderControlView orderControlView;
    private OrderStatusView orderStatusView;
    private BottomPanelView bottomPanelView;
    private ChatView chatView;
    private TouchInterceptor.State bottomSheetState;
    private BaseMapView mapView;
    private TouchInterceptor touchInterceptor;
    private MapViewTouchableLayer touchableMapLayer;
    private View crewsPanelView;
    private View badgeView;
    private ComplexAnimatorController animatorController;
    private TextView badgeCountText;
    private AnimationQueueDispatcher animationQueueDispatcher;
    private Button actionButton;
    private PinView pinView;
    private View bottomDivider;
    private TabLayout tabLayout;
    private ViewGroup mapContainer;
    private View dividerView;
    private boolean isInitialized;
    private TextView midHintView;
    private TextView lowerHintView;
    private TextView bottomHintView;
    private OrderMode orderMode;
    private boolean layoutReady;
    private Snackbar errorSnackbar;
    private int dragPointY;
    private boolean hintsShown;
    private int contentHeight;
    private PreOrderDialog onOrderFinished;
    private b animatorSubscription;
    private b animationSubscription;
    private int lastKnownCount;
    private boolean isCrewListUpdating;
    private boolean chatAvailable;
    private boolean crewStateSubscribed;
    private ViewGroup rootContainer;
    private ViewGroup draggableContainer;
    private Handler delayHandler;
    private InterceptableFrameLayout interceptLayout;
    private Runnable delayedRunnable;

    private void hideTransparentBackground() {
        crewsPanelView.setVisibility(View.GONE);
    }

    /**
     * Alpha is put back to 1 so that the views are fully opaque the next time they are made
     * visible after a fade.
     */
    private void hideOrderViews2() {
        orderContentView.setVisibility(View.GONE);
        orderControlView.setVisibility(View.GONE);
        interceptLayout.setVisibility(View.GONE);
        orderControlView.setAlpha(1f);
        orderContentView.setAlpha(1f);
        chatView.setDisplayState(OrderStatusView.DisplayState.VISIBLE);
    }

    /**
     * With a current order, creation is blocked while crews load or update, or once its crew has a
     * non-empty phone (a null crew counts as no phone). Without one, it is also blocked while a
     * search runs.
     */
    private boolean isOrderCreationAllowed() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            Crew crew = order.getCrew();
            boolean crewsLoading = CrewsManager.getInstance().isCrewsLoading();
            boolean crewsUpdating = CrewsManager.getInstance().isCrewsUpdating();
            boolean hasCrewPhone = crew != null && !TextUtils.isEmpty(crew.getPhone());
            return !crewsLoading && !crewsUpdating && !hasCrewPhone;
        } else {
            boolean crewsLoading = CrewsManager.getInstance().isCrewsLoading();
            boolean crewsUpdating = CrewsManager.getInstance().isCrewsUpdating();
            boolean searching = CrewsManager.getInstance().isSearching();
            return !crewsLoading && !crewsUpdating && !searching;
        }
    }

    /**
     * The dialog is built once and reused. Its confirm listener keeps the animatingOrderState from
     * the first call, and later calls do not replace it.
     */
    private void showPreOrderDialog(AnimatingOrderState animatingOrderState) {
        if (onOrderFinished == null) {
            onOrderFinished = new PreOrderDialog();
            onOrderFinished.setOnConfirmListener(() -> onPreOrderSelected(animatingOrderState));
        }
        // Both checks are needed so the same fragment instance is never shown or added a second
        // time.
        if (!onOrderFinished.isShowing() && !onOrderFinished.isAdded()) {
            onOrderFinished.show(
                    this.getSupportFragmentManager(), null, this);
        }
    }

    /**
     * Only one orders subscription is kept while animatorSubscription is set.
     */
    private void subscribeToOrders() {
        if (this.animatorSubscription != null) {
            return;
        }
        Order order = OrderManager.getInstance().getCurrentOrder();
        CrewsManager state = CrewsManager.getInstance();
        f_2<? extends List<?>> ordersObs = null;
        // If the orders list is off or a new order is pending, all crews are observed, but only
        // when not loaded yet. Otherwise crews come from the current order, or from all crews if
        // there is none.
        if (!state.isOrdersListEnabled() || isNewOrderPending()) {
            if (!state.isLoaded()) {
                ordersObs = state.observeCrews();
            }
        } else if (order == null) {
            ordersObs = state.observeCrews();
        } else {
            ordersObs = state.observeOrderCrews();
        }
        // When no source is picked, the field stays null, so a later call can still subscribe.
        if (ordersObs != null) {
            b subscription = this.animatorSubscription = ordersObs
                    .l0(g.c.e0.a.b())
                    .T(AndroidSchedulers.mainThread())
                    .h0(orders -> {
                        onOrdersLoaded(orders);
                    }, throwable -> {
                        ErrorReporter.getInstance().report(throwable);
                    });
            this.disposables.b(subscription);
        }
    }

    private void initBottomPanel() {
        this.bottomPanelView = new BottomPanelView(this);

        this.bottomPanelView.setViewCloseListener(this);
        this.bottomPanelView.setListener(this);
    }

    private void setOrderTextValue(String text) throws Exception {
        if (orderContentView != null) {
            orderContentView.setInfoText(text);
        }
    }

    private void handleError(Throwable throwable) {
        showUnableToCancelDialog();
        ErrorReporter.getInstance().report(throwable);
    }

    private void logAutoSearchOpen() {
        Analytics.getInstance().logEvent("on_auto_search_open", new Bundle());
    }

    private void updatePinState() {
        pinView.refresh();
    }

    /**
     * Shown only before initialisation, once per instance through hintsShown, and once overall
     * through the penalty flag in OrderManager.
     */
    private void showPenaltyDialog() {
        if (!isInitialized && !hintsShown) {
            if (!OrderManager.getInstance().isPenaltyShown()) {
                midHintView.setText(R.string.dialog_alert_title);
                lowerHintView.setText(R.string.penalty_snackbar_msg);
                bottomHintView.setText(R.string.app_error_dialog_btn);
                bottomHintView.setOnClickListener(this::onRetryClick);
                if (!hintsShown) {
                    hintsShown = true;
                    FadeAnimator.animateVisibility(dividerView, true, null);
                    FadeAnimator.animateVisibility(midHintView, true, null);
                    FadeAnimator.animateVisibility(lowerHintView, true, null);
                    FadeAnimator.animateVisibility(bottomHintView, true, null);
                    // Recorded in OrderManager, so another instance of this screen will not show
                    // the notice again.
                    OrderManager.getInstance().setPenaltyShown();
                    SelectCrewActivity activity = this;
                    // the penalty notice is hidden again after ten seconds
                    delayHandler = new Handler();
                    delayHandler.postDelayed(
                            delayedRunnable = activity::stopHintAnimations, 10000);
                }
            }
        }
    }

    /**
     * While the content view is already expanding or collapsing, its sub-animations are replaced
     * by an empty queue and only the glue animations run.
     */
    private void animateAccelerateCollapse(AnimationParams animationParams, AnimationCallbacks.OnEnd action) {
        Queue<QueuedAnimation> subAnimations = orderContentView.isExpanding()
                || orderContentView.isCollapsing() ?
                animatorController.emptyAnimations() :
                animatorController.createContentAnimations(animationParams, false, this::hideOrderContent2);
        Queue<QueuedAnimation> glueAnimations = animatorController.createAnimations(
                animationParams,
                ComplexAnimatorController.Animation.ACCELERATE_COLLAPSE,
                this::showOrderControls,
                this::hideAccelerationView);
        animationQueueDispatcher.dispatch(glueAnimations, subAnimations, action);
    }

    private void updateAmount(Double newCost) throws Exception {
        if (orderControlView != null) {
            orderControlView.hideProgress();
        }
        onCostCalculated(newCost);
    }

    private void initMap() {
        // The factory may return null. In that case no map is added and all map setup below is
        // skipped.
        mapView = new MapViewFactory()
                .create(this, this);
        if (mapView != null) {
            addViewToContainer(R.id.select_crew_activity_map_container, mapView);
            touchableMapLayer.setListener(this);
            touchableMapLayer.setMapUserInteractionEnabled(true);
            boolean s = AppSettings.getInstance().isMapLongPressEnabled();
            touchableMapLayer.setLongPressable(s);
            mapView.setShouldUseCoordinatesCorrection(true);
            if (areAllPanelsIdle()) {
                int bottomHeight = getBottomInsetHeight();
                // An inset under 100 falls back to the full panel height. For example, an inset of
                // 40 pads by getPanelMaxHeight(), while 300 pads by 300.
                bottomHeight = bottomHeight < 100 ? getPanelMaxHeight() : bottomHeight;
                mapView.setBottomPadding(bottomHeight);
            }
        }
    }

    /**
     * Leaves ordersHistoryListenerRef as a previous start set it.
     */
    public static void startWithListener(Context context, OrdersHistoryActivity.Callback listener) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        chatEnabled = false;
        onTouchTap = listener;
        context.startActivity(intent);
    }

    /**
     * The order listener is held only weakly, so it may be gone by the time this screen uses it.
     */
    public static void startWithWeakListener(Context context, OrdersHistoryActivity.Callback eListener, OrdersHistoryActivity.Callback orderListener) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        chatEnabled = false;
        onTouchTap = eListener;
        ordersHistoryListenerRef = new WeakReference<>(orderListener);
        context.startActivity(intent);
    }

    /**
     * Only turns chat on. onTouchTap and the weak listener keep whatever earlier starts stored.
     */
    public static void startFlagged(Context context) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        chatEnabled = true;
        context.startActivity(intent);
    }

    /**
     * In restoring mode, nothing changes without an order, and an assigned crew takes precedence
     * over a pre-order. Auto-search placeholders are set only for the state "new"; any other state
     * leaves them as they are. Both creating modes need a non-null draft order.
     */
    private void updatePlaceholders() {
        OrderManager manager = OrderManager.getInstance();
        DraftOrder draftOrder =
                manager.getDraftOrder();
        Order order =
                manager.getCurrentOrder();
        // Any other mode leaves the placeholders unchanged.
        if (orderMode == OrderMode.RESTORING_EXISTING_ORDER) {
            if (order == null) {
                return;
            }
            if (order.getCrew() != null) {
                orderContentView.setPlaceholders(OrderContentView.PlaceHoldersType.ORDER_STATE);
            } else if (order.isPreOrder()) {
                orderContentView.setPlaceholders(OrderContentView.PlaceHoldersType.PRE_ORDER);
            } else if (order.getState() == null ||
                    !order.getState().equals("new")) {
                return;
            } else {
                orderContentView.setPlaceholders(OrderContentView.PlaceHoldersType.AUTO_SEARCH);
            }
        } else if (orderMode == OrderMode.CREATING_NEW_ORDER) {
            if (draftOrder.isPreOrder()) {
                orderContentView.setPlaceholders(OrderContentView.PlaceHoldersType.PRE_ORDER);
            } else {
                orderContentView.setPlaceholders(OrderContentView.PlaceHoldersType.AUTO_SEARCH);
            }
        } else if (orderMode == OrderMode.CREATING_AUTO_SEARCH_ORDER) {
            if (draftOrder.isPreOrder()) {
                orderContentView.setPlaceholders(OrderContentView.PlaceHoldersType.PRE_ORDER);
            } else {
                orderContentView.setPlaceholders(OrderContentView.PlaceHoldersType.LIST_CHOICE);
            }
        }
    }

    /**
     * The view is attached for every mode but shown only for the three handled ones. orderMode
     * must be non-null here, since equals is called on it.
     */
    private void setupOrderContent() {
        orderContentView.setListener(this);
        orderContentView.init();
        updatePlaceholders();
        attachView(interceptLayout, orderContentView);
        if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            prepareRestoringOrder();
            orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
        } else if (orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            prepareOrderViews();
            orderContentView.setOrderState(OrderState.ORDER_AUTO_SEARCH);
        } else if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            prepareOrderViews();
            orderContentView.setOrderState(OrderState.SELECTING_AVAILABLE_CREW);
            // The dark backdrop appears only if the content is already expanded when it opens.
            if (orderContentView.getAnimatingState().equals(ContainerState.EXPANDED)) {
                crewsPanelView.setVisibility(View.VISIBLE);
                crewsPanelView.setAlpha(1f);
            }
            sendSelectCrewScreenOpenEvent();
        } else {
            return;
        }
        orderContentView.show();
    }

    private void initTouchInterceptor() {
        touchInterceptor = new TouchInterceptor(this) {
            @Override
            public void onStateChanged(TouchInterceptor.State state) {
                SelectCrewActivity.this.bottomSheetState = state;
            }
        };
    }

    /**
     * Views are looked up in the activity layout. The three panel views are created here, not
     * inflated.
     */
    private void bindViews() {
        rootContainer = (ViewGroup) findViewById(R.id.select_crew_activity_root_view);
        draggableContainer = (ViewGroup) findViewById(R.id.draggable_container);
        mapContainer = (ViewGroup) findViewById(R.id.select_crew_activity_map_container);
        touchableMapLayer = (MapViewTouchableLayer) findViewById(R.id.select_crew_activity_map_touchable_layer);
        interceptLayout = (InterceptableFrameLayout) findViewById(R.id.select_crew_activity_main_container);
        interceptLayout.setInterceptable(true);
        bottomContainer = (ViewGroup) findViewById(R.id.select_crew_activity_bottom_container);
        // pinView and every field assigned below are still null when this runs.
        checkCrewAvailability();
        pinView = (PinView) findViewById(R.id.map_position_pin);
        bottomDivider = findViewById(R.id.find_current_location_button);
        tabLayout = (TabLayout) findViewById(R.id.indicator);
        badgeView = findViewById(R.id.orders_button);
        badgeCountText = (TextView) findViewById(R.id.orders_count);
        crewsPanelView = findViewById(R.id.transparent_black_background);
        actionButton = (Button) findViewById(R.id.universal_action_button);
        actionButton.setText(R.string.fragment_referral_code_checked_button);
        orderContentView = new OrderContentView(this);
        crewListView = new CrewListView(this);
        orderControlView = new OrderControlView(this);
        dividerView = findViewById(R.id.penalty_background);
        midHintView = (TextView) findViewById(R.id.penalty_header);
        lowerHintView = (TextView) findViewById(R.id.penalty_msg);
        bottomHintView = (TextView) findViewById(R.id.penalty_action);
    }

    private void handleCrewError(Throwable throwable) throws Exception {
        if (orderControlView != null) {
            orderControlView.hideProgress();
        }

        ErrorReporter.getInstance().report(throwable);
    }

    /**
     * For NoPhoneException, the number dialled is getSelectedCrewName() if non-empty, otherwise
     * the dispatcher phone. If both are empty, a toast is shown instead. Every path reports the
     * throwable exactly once.
     */
    private void handleNoPhoneError(Throwable throwable) throws Exception {
        String phone;
        if (throwable instanceof NoPhoneException) {
            if (!TextUtils.isEmpty(getSelectedCrewName())) {
                phone = getSelectedCrewName();
            } else {
                if (TextUtils.isEmpty(ContactsManager.getInstance().getDispatcherPhone())) {
                    Toast.makeText(this, R.string.select_crew_no_phone_exits, Toast.LENGTH_SHORT).show();

                    ErrorReporter.getInstance().report(throwable);
                    return;
                } else {
                    phone = ContactsManager.getInstance().getDispatcherPhone();
                }
            }
            CallUtils.call(this, phone);
        }
        ErrorReporter.getInstance().report(throwable);
    }

    /**
     * Crew markers are cleared on every call, even when the existing chain is kept and no new one
     * is built.
     */
    private void subscribeToCrewUpdates() {
        if (mapView != null) {
            mapView.resetCrewMarkers();
        }
        if (animationSubscription != null &&
                !animationSubscription.h()) {
            return;
        }
        OrderManager manager = OrderManager.getInstance();
        LocationManager handler = LocationManager.getInstance();
        // A failure at any stage ends in onLoadError. Items that reach the end need no further
        // handling.
        b subscribe = this.animationSubscription = getOrderLoadObservable()
                .C(orderId -> createOrderUpdatesCompletable(manager, orderId))
                .l0(g.c.e0.a.b())
                .T(AndroidSchedulers.mainThread())
                .u(this::onOrderChanged)
                .C(this::subscribePreliminaryInfo)
                .l0(g.c.e0.a.b())
                .T(g.c.e0.a.b())
                .A(this::checkPreliminaryInfo)
                .J(info -> handler.requestLocation())
                .h0(order -> {
                }, this::onLoadError);
        disposables.b(subscribe);
    }

    /**
     * After the error is shown, crew updates are subscribed again so the order keeps being
     * followed.
     */
    private void handleOrderError(Throwable throwable) throws Exception {
        orderContentView.setLoading(false);
        orderStatusView.showError(throwable);
        orderContentView.setOrderUpdatedNow(true);
        showUpdateOrderError();
        subscribeToCrewUpdates();
    }

    private void initCrewSelection() {
        crewListView.setListener(this);
        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            addViewToContainer(R.id.select_crew_activity_bottom_container, crewListView);
        }
    }

    private void logCallEvent() {
        Analytics.getInstance().logEvent("on_call", new Bundle());
    }

    private void logCrewAssignedEvent() {
        Analytics.getInstance().logEvent("on_status_crew_assigned", new Bundle());
    }

    private void logCrewAtPlaceEvent() {
        Analytics.getInstance().logEvent("on_status_crew_at_place", new Bundle());
    }

    private void logCrewOnTheWayEvent() {
        Analytics.getInstance().logEvent("on_status_crew_on_the_way", new Bundle());
    }

    private void logDriverCallEvent() {
        Analytics.getInstance().logEvent("on_driver_call", new Bundle());
    }

    private void showChatView2() {
        chatView.setVisibility(View.VISIBLE);
        chatView.setAlpha(1f);
    }

    private void initOrdersButton() {
        badgeView
                .findViewById(R.id.orders_clickable)
                .setOnClickListener(this::onOrdersClicked);
        setupRequirementsBadge();
        Drawable image = BitmapUtils.getTintedDrawable(
                R.drawable.ic_orders, R.color.map_buttons_color
        );
        ((ImageView) badgeView
                .findViewById(R.id.orders_img))
                .setImageDrawable(image);
    }

    private void onOrdersClicked(View view) {
        // Leaving for the orders list is ignored while the chat is visible. prepareForExit must
        // run before finish.
        if (chatView.getDisplayState() != OrderStatusView.DisplayState.VISIBLE) {
            prepareForExit();
            OrdersActivity.start(this);
            finish();
        }
    }

    private void scheduleOrderRefresh2() {
        scheduleOrdersHistoryUpdate(this::scheduleCrewsUpdate);
    }

    /**
     * When the panel is already collapsed, nothing runs, including the action. Callers cannot rely
     * on it being called.
     */
    private void collapseOrderPanel(AnimationCallbacks.OnEnd action) {
        if (orderContentView.getAnimatingState() != ContainerState.COLLAPSED) {
            actionButton.setVisibility(View.GONE);
            // Map interaction stays off for the animation and is turned back on by
            // onSelectionRestored.
            touchableMapLayer.setMapUserInteractionEnabled(false);
            Queue<QueuedAnimation> subAnimations =
                    animatorController.createContentAnimations(createAnimationParams(null), false, this::hidePlaceholderView);
            Queue<QueuedAnimation> glueAnimations =
                    animatorController.createAnimations(createAnimationParams(null), ComplexAnimatorController.Animation.COLLAPSE);
            animationQueueDispatcher.dispatch(glueAnimations, subAnimations, () -> onAnimationFinished(action));
        }
    }

    private void applyOrderState(AnimatingOrderState animatingState) {
        setCrewState(animatingState);
        handleOrderState();
        if (orderControlView != null) {
            orderControlView.refresh();
        }
    }

    /**
     * Touch and map interaction are restored before the action runs, so the action sees an
     * interactive screen.
     */
    private void onSelectionRestored(AnimationCallbacks.OnEnd action) {
        orderContentView.resetSelection();
        orderContentView.setAnimatingContainerState(ContainerState.SELECTION);
        if (OrderManager.getInstance().hasSelectedCrew()) {
            orderContentView.showSelectedCrew();
        } else {
            // With no selected crew, the list is shown with selection turned off.
            crewListView.setSelectionEnabled(false);
            orderContentView.showCrewList();
            orderContentView.showControls();
        }
        ignoreTouch = false;
        touchableMapLayer.setMapUserInteractionEnabled(true);
        if (action != null) {
            action.onEnd();
        }
    }

    private void onOrderStateReceived(boolean resetPendingOrder, OrderManager manager, OrderInfo.StateResult result) throws Exception {
        int code = result.code;
        if (code == OrderInfo.RESULT_SUCCESS) {
            // The pending order is cleared only when the caller asks for it.
            if (resetPendingOrder) {
                manager.setPendingOrder(null);
            }
            chatAvailable = true;
            crewStateSubscribed = true;
            orderStatusView.showOrderAccepted();
            orderStatusView.setListenOrderStateUpdate(true);
            orderContentView.onOrderAccepted();
            // The route-changed flag is reset only when a map exists. Without a map it stays set
            // for a later call.
            if (mapView != null && manager.isRouteChanged()) {
                manager.resetRouteChanged();
                mapView.updateRoute();
            }
        } else if (code == OrderInfo.RESULT_ERROR) {
            // When the dialog is closed, the crew type from the order info, if there is any,
            // becomes the selected type again.
            showErrorDialog(result.message, () -> {
                OrderInfo info = manager.getOrderInfo();
                if (info != null) {
                    CrewType type = info.getCrewType();
                    CrewTypesManager.getInstance().setSelectedCrewType(type);
                }
            });
        } else {
            showUpdateOrderError();
        }
        // Whatever the result code, the views are refreshed, crew updates resubscribed and the
        // updated-now flag cleared.
        updateOrderViews();
        subscribeToCrewUpdates();
        orderContentView.setOrderUpdatedNow(false);
    }

    private void hidePinView() {
        if (pinView != null) {
            pinView.setDisplayType(PinView.DisplayType.UPDATE_ORDER);
            pinView.setAnimated(false);
            pinView.setVisibility(View.GONE);
        }
    }

    private void showCallRequestSentToast() throws Exception {
        Toast.makeText(this, R.string.select_crew_activity_call_request_send, Toast.LENGTH_SHORT).show();
    }

    private void showTextInfoView() {
        // Running animations are cancelled first, so a fade in progress cannot override the
        // visibility and alpha set here.
        ViewAnimator.cancelAnimations(orderContentView.getTextInfoView());
        orderContentView.getTextInfoView().setVisibility(View.VISIBLE);
        orderContentView.getTextInfoView().setAlpha(1f);
    }
}
