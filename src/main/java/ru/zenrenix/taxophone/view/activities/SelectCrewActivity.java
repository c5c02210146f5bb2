/*
 * Runs the taxi order screen: a map under a draggable bottom sheet that holds the order's content
 * and controls, with accelerate, cancel, chat and details panels laid over it. Order updates from
 * OrderManager arrive as server state strings; updateOrderState maps each known string to an
 * OrderStateType through setCrewState, which keeps the previous type, and handleOrderState passes
 * the type to a handler that moves panels, switches the map's marker mode, opens dialogs and logs
 * analytics. Every panel move first snapshots views and flags into a DragState with
 * createAnimationParams, then plays ComplexAnimatorController queues on AnimationQueuePlayer or
 * drags with PanelDragAnimator. Rx subscriptions are kept in disposables, which onDestroy clears,
 * and in orderDisposables; static fields carry the chat flag and the history callbacks from the
 * start methods to the new instance.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.core.billing.BillingManager;
import ru.zenrenix.taxophone.core.billing.models.BalanceInfo;
import ru.zenrenix.taxophone.core.contacts.ContactsManager;
import ru.zenrenix.taxophone.core.crew_types.CrewTypesManager;
import ru.zenrenix.taxophone.core.crews.CrewsManager;
import ru.zenrenix.taxophone.core.location.LocationManager;
import ru.zenrenix.taxophone.core.logging.ErrorLogger;
import ru.zenrenix.taxophone.core.map.MapManager;
import ru.zenrenix.taxophone.core.news.NewsManager;
import ru.zenrenix.taxophone.core.notifications.NotificationHelper;
import ru.zenrenix.taxophone.core.orders.OrderManager;
import ru.zenrenix.taxophone.core.orders.api.errors.NoPhoneException;
import ru.zenrenix.taxophone.core.payment.PaymentManager;
import ru.zenrenix.taxophone.core.profile.ProfileManager;
import ru.zenrenix.taxophone.core.roadevents.RoadEventsManager;
import ru.zenrenix.taxophone.core.roadevents.models.RoadEvent;
import ru.zenrenix.taxophone.core.settings.SettingsManager;
import ru.zenrenix.taxophone.core.special_transport.SpecialTransportManager;
import ru.zenrenix.taxophone.core.sync.SyncManager;
import ru.zenrenix.taxophone.core.tracking.TrackingManager;
import ru.zenrenix.taxophone.core.updates.UpdateManager;
import ru.zenrenix.taxophone.domain.chat.ChatManager;
import ru.zenrenix.taxophone.domain.crews.CrewSelectionManager;
import ru.zenrenix.taxophone.domain.route.RouteManager;
import ru.zenrenix.taxophone.domain.trip.TripTracker;
import ru.zenrenix.taxophone.domain.user.UserManager;
import ru.zenrenix.taxophone.fragments.dialogs.ActionDialog;
import ru.zenrenix.taxophone.fragments.dialogs.AddCommentDialog;
import ru.zenrenix.taxophone.fragments.dialogs.CancelOrderDialog;
import ru.zenrenix.taxophone.fragments.dialogs.CardAuthDialog;
import ru.zenrenix.taxophone.fragments.dialogs.ChoiceDialog;
import ru.zenrenix.taxophone.fragments.dialogs.ConfirmDialog;
import ru.zenrenix.taxophone.fragments.dialogs.ConfirmOrderDialog;
import ru.zenrenix.taxophone.fragments.dialogs.ContactDriverDialog;
import ru.zenrenix.taxophone.fragments.dialogs.CrewAvailabilityDialog;
import ru.zenrenix.taxophone.fragments.dialogs.HoldConfirmDialog;
import ru.zenrenix.taxophone.fragments.dialogs.InfoDialog;
import ru.zenrenix.taxophone.fragments.dialogs.InputDialog;
import ru.zenrenix.taxophone.fragments.dialogs.InsufficientFundsDialog;
import ru.zenrenix.taxophone.fragments.dialogs.InsufficientFundsRefillDialog;
import ru.zenrenix.taxophone.fragments.dialogs.LaunchTypeDialog;
import ru.zenrenix.taxophone.fragments.dialogs.LocationDialog;
import ru.zenrenix.taxophone.fragments.dialogs.MessageDialog;
import ru.zenrenix.taxophone.fragments.dialogs.OptionsDialog;
import ru.zenrenix.taxophone.fragments.dialogs.OrderEditDialog;
import ru.zenrenix.taxophone.fragments.dialogs.OrderInfoDialog;
import ru.zenrenix.taxophone.fragments.dialogs.OrderStateDialog;
import ru.zenrenix.taxophone.fragments.dialogs.PaymentMethodDialog;
import ru.zenrenix.taxophone.fragments.dialogs.PenaltyDialog;
import ru.zenrenix.taxophone.fragments.dialogs.PreOrderDialog;
import ru.zenrenix.taxophone.fragments.dialogs.PreliminaryCostDialog;
import ru.zenrenix.taxophone.fragments.dialogs.PromoCodeDialog;
import ru.zenrenix.taxophone.fragments.dialogs.QuestionDialog;
import ru.zenrenix.taxophone.fragments.dialogs.RateTripDialog;
import ru.zenrenix.taxophone.fragments.dialogs.ResultDialog;
import ru.zenrenix.taxophone.fragments.dialogs.RoadEventCreationDialog;
import ru.zenrenix.taxophone.fragments.dialogs.RoadEventViewDialog;
import ru.zenrenix.taxophone.fragments.dialogs.TipsDialog;
import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialog;
import ru.zenrenix.taxophone.managers.analytics.screens.AnalyticsScreen;
import ru.zenrenix.taxophone.managers.realtime.RealtimeManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderOptions;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderParams;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderStateInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderWorkCopy;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardAuthInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.CallUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallback;
import ru.zenrenix.taxophone.utils.animation_utils.DragState;
import ru.zenrenix.taxophone.utils.animation_utils.PanelDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimations;
import ru.zenrenix.taxophone.utils.animation_utils.ViewSizeUtils;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.utils.animation_utils.queue.model.AnimationQueuePlayer;
import ru.zenrenix.taxophone.utils.animation_utils.queue.model.AnimationStep;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.activities.helpers.ScreenHelper;
import ru.zenrenix.taxophone.view.activities.modes.OrderMode;
import ru.zenrenix.taxophone.view.view.AccelerateOrderView;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.SwipeDirectionDetector;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.mapproviders.factory.MapViewFactory;
import ru.zenrenix.taxophone.view.view.model.MapMarker;
import ru.zenrenix.taxophone.view.view.model.MapPoint;
import ru.zenrenix.taxophone.view.view.order_state.RoadEventMarker;
import ru.zenrenix.taxophone.view.view.select_crew.CancelOrderPanel;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewsView;
import ru.zenrenix.taxophone.view.view.select_crew.DetailsPanel;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportStateListener;
import ru.zenrenix.taxophone.view.view.states.AddressType;
import ru.zenrenix.taxophone.view.view.states.AnimatingState;
import ru.zenrenix.taxophone.view.view.states.ListTab;
import ru.zenrenix.taxophone.view.view.states.MarkersDisplayingType;
import ru.zenrenix.taxophone.view.view.states.OrderState;
import ru.zenrenix.taxophone.view.view.states.OrderStateType;

/**
 * Implements the listener interface of each panel, view and dialog it builds and passes itself to
 * their setListener calls, so their callbacks all land in this one activity and act on the state
 * its fields share.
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
        CancelOrderDialog.Listener,
        RateTripDialog.Listener,
        PaymentMethodDialog.Callback,
        AddCommentDialog.Listener,
        PreliminaryCostDialog.Listener,
        ContactDriverDialog.Listener,
        ChatView.Listener,
        DetailsPanel.Listener,
        SpecialTransportStateListener,
        ActionDialog.Listener,
        MessageDialog.Listener,
        OptionsDialog.Listener,
        ConfirmDialog.Listener,
        InfoDialog.Listener,
        ChoiceDialog.Listener,
        LaunchTypeDialog.Listener,
        InputDialog.Listener,
        CardAuthDialog.Listener,
        OrderInfoDialog.Listener,
        ResultDialog.Listener,
        PenaltyDialog.Listener,
        OrderEditDialog.Listener,
        RoadEventCreationDialog.Listener,
        QuestionDialog.Listener {

    /**
     * Whether the client may pick a crew. checkCrewAvailability resolves UNKNOWN once, from
     * SettingsManager, to AVAILABLE or UNAVAILABLE, and later calls keep that answer for the life
     * of the activity.
     */
    @Keep
    private enum CrewsChoice {
        AVAILABLE,
        UNAVAILABLE,
        UNKNOWN
    }

    private static boolean isActivityVisible;
    /**
     * Static so a start method can hand the callback to the instance it launches.
     * clearOrdersHistoryListener runs it once and nulls it, and retryOrderAfterRefill passes it on
     * to a fresh start of this screen.
     */
    private static OrdersHistoryActivity.Callback pendingHistoryCallback;
    /**
     * Held weakly, so this static field does not keep the listener's owner alive;
     * notifyOrdersHistoryListener calls it only while the referent can still be reached.
     */
    private static WeakReference<OrdersHistoryActivity.Callback> historyCallbackReference;
    private ViewGroup bottomContainer;
    private boolean isMapTouched;
    private OrderContentView orderContentView;
    /**
     * Latched in handleOrderUpdate, so that method subscribes startChatUpdates on the first
     * handled update only.
     */
    private boolean isOrderUpdateInitialized;
    /**
     * Set by expandToFullScreenChat and not cleared anywhere in this class, so a flagged start
     * opens the chat only once.
     */
    private boolean isChatChecked;
    private CrewsView crewsView;
    private boolean isCrewsLoaded;
    private OrderControlView orderControlView;
    private boolean isPaymentInProgress;
    private AccelerateOrderView accelerateView;
    private boolean isRatingShown;
    private CancelOrderPanel cancelPanel;
    /**
     * Order status string captured by buildOrderStateName when an order is created or confirmed.
     * It labels the on_order_cancel analytics event and is set to null after a failed confirm.
     */
    private String currentOrderState;
    private ChatView chatView;
    private DetailsPanel detailsPanel;
    private SwipeDirectionDetector.Listener swipeListener;
    private BaseMapView mapView;
    private SwipeDirectionDetector swipeDetector;
    private MapViewTouchableLayer touchableMapLayer;
    /**
     * Marks a drag already under way, so only the first ACTION_MOVE of a gesture adds the overlay;
     * ACTION_UP and ACTION_CANCEL clear it again.
     */
    private boolean isDragStarted;
    private View touchArea;
    private PanelDragAnimator dragAnimator;
    private View shadowView;
    private ComplexAnimatorController animatorController;
    private TextView hintText;
    private AnimationQueuePlayer animationQueueDispatcher;
    private Vibrator vibrator;
    /**
     * Raw Y of the gesture's ACTION_DOWN. The value -1 means no gesture is tracked, and
     * isTapGesture then reports no tap.
     */
    private float touchStartY;
    private Button actionButton;
    /**
     * Raw X counterpart of touchStartY, with the same reset to -1 at the end of each gesture in
     * handleDragTouch.
     */
    private float touchStartX;
    private PinView pinView;
    private boolean isMapReady;
    private View pinShadow;
    private boolean isMapMoving;
    private TabLayout tabLayout;
    private ViewGroup eventTargetLayout;
    private View penaltyBackground;
    private boolean isTutorialShown;
    private TextView penaltyHeader;
    private TextView penaltyMessage;
    private TextView penaltyAction;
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
    private ConfirmOrderDialog confirmOrderDialog;
    private Disposable preliminaryInfoDisposable;
    private PromoCodeDialog promoCodeDialog;
    private Disposable orderUpdatesDisposable;
    private Disposable crewsDisposable;
    private Disposable timerDisposable;
    private boolean isMapInitialized;
    private int touchStartOffset;
    private int lastPanelHeight;
    /**
     * Cleared whenever the order state type changes or the sheet collapses. refreshViews calls
     * updateMapPadding only while it is false, and updateMapPadding sets it to true as its first
     * step.
     */
    private boolean isPanelHeightApplied;
    /**
     * Guards order creation: onOrderRequested returns while it is true, isPanelTouchEnabled
     * refuses drags, and refreshViews leaves content and markers alone. The response and error
     * paths of the create call set it back to false.
     */
    private boolean isOrderSending;
    /**
     * Latch so onOrderInfoReceived runs from handleOrderUpdate once per activity instance.
     */
    private boolean isOrderInfoShown;
    /**
     * Latch so the assigned-crew state and its analytics event fire once, the first time an update
     * arrives while OrderManager reports no crew search in progress.
     */
    private boolean isCrewAssignedHandled;
    private float panelOffset;
    /**
     * The state handleOrderState dispatches on. setCrewState moves the old value into
     * previousOrderStateType first, and many handlers compare the two to decide whether to redo
     * map padding or animate the controls.
     */
    private OrderStateType currentOrderStateType;
    private OrderStateType previousOrderStateType;
    /**
     * Kept so onInputEntered can tell the tips dialog apart from the promo code dialog by
     * reference.
     */
    private TipsDialog tipsDialog;
    /**
     * Set the first time an update reports that the crew has arrived, so showArrivedState is
     * called once per instance.
     */
    private boolean isArrivalShown;
    /**
     * A marker mode waiting to be applied. Handlers store it here instead of on the map while the
     * chat is visible or the content covers the map, and restoreMapState applies it later;
     * onAddressSelectionRequested also stores the pre-edit mode here.
     */
    private MarkersDisplayingType markersDisplayingType;
    /**
     * One-shot flag: when true, the next getPreliminaryInfo asks the server for a fresh cost and
     * clears it; while false the cached info is reused.
     */
    private boolean needPreliminaryInfoReload;
    private boolean isOrderFinished;
    /**
     * Paired with refreshRunnable; clearRefreshCallback removes the posted runnable and nulls both
     * together.
     */
    private Handler refreshHandler;
    private ViewGroup rootLayout;
    private Runnable refreshRunnable;
    private ViewGroup mapContainer;
    /**
     * Runs hintRunnable ten seconds after the penalty notice appears; stopHintAnimations removes
     * that callback and nulls both fields.
     */
    private Handler hintHandler;
    private InterceptableFrameLayout interceptableLayout;
    private Runnable hintRunnable;
    /**
     * Holds most subscriptions of the screen, from crews and order streams to one-shot requests;
     * onDestroy clears it, which disposes every one still held.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Holds the online payment checks and chat message sends; releaseSnackbars disposes it as a
     * whole, apart from disposables.
     */
    private final CompositeDisposable orderDisposables = new CompositeDisposable();
    /**
     * Set back to true on every ACTION_DOWN, ACTION_UP and ACTION_CANCEL of a panel gesture; an
     * ACTION_MOVE drags the panel only while it is true.
     */
    private boolean isDragAllowed = true;
    /**
     * True from the start of the accelerate expand animation until onAccelerateHidden; while it is
     * set, isPanelTouchEnabled blocks panel drags.
     */
    private boolean isAccelerating = false;
    private boolean isCostRecalculating = false;
    private boolean isFirstResume = true;
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;
    /**
     * One of the conditions of isAllPanelsHidden. restoreCrewState clears it,
     * refreshOrderState(OrderManager) and setMapInteractive set it, and while it is false
     * handleDragTouch passes every touch straight to the content.
     */
    private boolean isCrewsPanelAllowed = true;

    // Views
    private ViewGroup rootContainer;
    private ViewGroup draggableContainer;
    private TextView requirementsCountView;
    /**
     * Latches that keep each of these two analytics events to one send per activity instance.
     */
    private boolean isCrewAtPlaceLogged;
    private boolean isCrewOnWayLogged;

    // Touch / drag state
    private boolean isDragEnabled;
    /**
     * Swipe direction reported by swipeDetector's onStateChanged; handleDragTouch sets it back to
     * NOT_DETECTED at the end of every gesture.
     */
    private SwipeDirectionDetector.Direction bottomSheetState;
    /**
     * True once a move in handleDragTouch has been handed to the content; while it is set, later
     * moves of the same gesture are no longer sent to draggableContainer. Cleared on ACTION_UP and
     * ACTION_CANCEL.
     */
    private boolean addressChanging;
    /**
     * Set from setInterceptable: ignoreTouch is the content's canScrollDown and
     * ignoreTouchSecondary its canScrollUp. Several animation end handlers clear ignoreTouch.
     */
    private boolean ignoreTouch = false;
    private boolean ignoreTouchSecondary = false;

    // Order state
    private OrderMode orderMode;
    /**
     * The running interaction timeout; onMapTouch and cancelInteractionTimeout dispose it while it
     * is live.
     */
    private Disposable interactionTimeoutDisposable;
    /**
     * Heights of bottomContainer and interceptableLayout captured just before a panel or the chat
     * opens, handed to the animators through createAnimationParams so the old sizes can be
     * restored.
     */
    private int containerHeight;
    private int contentHeight;
    /**
     * Filled by the global layout listeners in updateMapPadding; the map padding is set only once
     * both heights are positive.
     */
    private int measuredLayoutHeight;
    private int measuredContainerHeight;
    private boolean isPaymentConfirmationShown;
    /**
     * True while the crew list is built for selection. showAvailableCrewsSelection builds it only
     * while this is false, and most state handlers clear it.
     */
    private boolean isCrewSelectionActive;
    private boolean addressChosen;
    /**
     * Latch for refreshOrderUi: the first call while the crew is not yet at the source address
     * moves the state to MOVING_TO_SOURCE_ADDRESS; refreshOrderState clears it.
     */
    private boolean isCrewsAssigned;
    /**
     * True between onPause and onResume; checkPaymentStatusChanged shows no payment type or hold
     * snackbar while it is set.
     */
    private boolean isCrewsUpdating;
    /**
     * When true, createAnimationParams sends a null orderState and refreshOrderUi skips fitting
     * the camera. onStatusRequested and refreshOrderUi set it; onCrewsAnimationEnd and
     * refreshOrderState clear it.
     */
    private boolean crewsRefreshPending;
    /**
     * While true, handleOrderState returns at once, so no state is dispatched during a crew
     * availability check or an order creation.
     */
    private boolean isCrewListUpdating;
    /**
     * Set once an order edit succeeds; the next updateOrderState resets accelerateView and
     * orderControlView once and clears it.
     */
    private boolean crewStateSubscribed;

    /**
     * Static so the start methods can pass it to the new instance; only startFlagged sets it true.
     * It makes openChat go straight to full screen and onOrderUpdated keep trying to open the
     * chat, and restoreMainPanels clears it.
     */
    private static boolean chatEnabled;
    /**
     * The single crews list subscription. subscribeToCrews does nothing while it is non-null, and
     * no code in this class sets it back to null.
     */
    private Disposable crewsListSubscription;
    private int currentOffset;
    private PreOrderDialog preOrderDialog;
    private HoldConfirmDialog holdConfirmDialog;

    /**
     * The first switch of a restored order to CREW_UNAVAILABLE skips the selection animation and
     * only clears the crew selection; later switches animate.
     */
    private boolean awaitingFirstCrewsCheck = true;
    private View badgeView;
    private TextView badgeCountText;
    /**
     * Set when the penalty notice is shown. showPenaltyDialog shows the notice only while it is
     * false, and stopHintAnimations acts only while it is true.
     */
    private boolean hintsShown;
    private boolean chatAvailable;
    private CrewAvailabilityDialog crewAvailabilityDialog;
    /**
     * Latch so the payment type changed snackbar is shown at most once per instance.
     */
    private boolean isPaymentTypeChangeShown;
    private View currentLocationButton;
    private TextView statusTextView;
    /**
     * Set by onBottomSheetReady and consumed by the next onSheetExpanded or onSheetCollapsed;
     * showPenaltyDialog waits until it is false.
     */
    private boolean isInitialized;
    private boolean isLayoutReady;
    private int dragPointY;
    /**
     * The order updates chain; subscribeToOrderUpdates builds a new one only when this is null or
     * already disposed.
     */
    private Disposable orderUpdatesSubscription;
    private View mapPlaceholderView;
    /**
     * Set when a crew is picked on the map; cleared by the exit paths, by updateOrderState and by
     * showOrderProgressState.
     */
    private boolean crewSelected;
    private Disposable orderSubscription;
    /**
     * The realtime updates chain, built once by subscribeToRealtimeUpdates.
     */
    private Disposable crewSubscription;
    private boolean hasMapMarkers;
    private boolean isMovingToSourceLogged;
    /**
     * Map zoom stored by openChat and put back by closeChat after the camera reset.
     */
    private float savedZoom;
    /**
     * Latch so the scheduled order info is shown once; it stays false until an order reports that
     * it is scheduled.
     */
    private boolean isScheduledInfoShown;
    /**
     * Cleared by the first onSheetExpanded; while it is true, showArrivalAddressWithCrews skips
     * fitting the camera.
     */
    private boolean firstLaunch = true;
    private boolean isDragInitiated;
    private OrderStateDialog orderStateDialog;
    private Disposable pendingDisposable;
    private LocationDialog locationDialog;
    private boolean isPanelDragged;

    /**
     * Forty percent of the screen height, truncated: on a 2000 px screen it gives 800. initMap
     * uses it as the map's bottom padding when the bottom views measure under 100 px.
     */
    private int getPanelMaxHeight() {
        return (int) (ScreenUtils.getScreenHeight() * 0.4);
    }

    /**
     * Clears the pin's label only when one is shown, so a pin without text is not refreshed.
     */
    private void hidePinText() {
        if (pinView.isTextShown()) {
            pinView.setText(null);
        }
    }

    /**
     * The response is not used: the order state is refreshed and its completion mapped to true.
     * retry() has no limit, so a failing refresh is resubscribed until it completes.
     */
    private SingleSource<Boolean> afterOrderCreated(OrderForCreatingResponse response) throws Exception {
        return loadOrderState().retry().subscribeOn(Schedulers.io());
    }

    /**
     * Sets the action button's enabled state from whether an order is active, so a failed create
     * or close can be tried again, then logs and tells the client.
     */
    private void onFinishOrderError(Throwable error) throws Exception {
        isOrderSending = false;
        updateActionButtonState();
        ErrorLogger.getInstance().logError(error);
        Toast.makeText(this, R.string.finish_order_error_msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The tick value is not used; each id from getOrderLoadObservable subscribes to the order
     * stream. Errors are retried while isRetryableError allows, and any other error ends the
     * stream.
     */
    private Publisher<Order> observeOrderUpdates(OrderManager orderManager, Long tick) throws Exception {
        return orderManager.observeOrder().retry(error -> shouldRetryOrderUpdates(error)).subscribeOn(Schedulers.io());
    }

    private void onOrderEdited() {
        saveOrderDraft();
        if (OrderManager.getInstance().getOrderDraft() != null) {
            OrderManager.getInstance().getOrderDraft().setModified(true);
        }
        orderControlView.setCancelAvailable(isCancelAvailable());
        updateControls();
    }

    /**
     * The crew of the current order, or null when there is no order or no crew assigned yet.
     */
    private Crew getOrderCrew() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return null;
        }
        return order.getCrew();
    }

    /**
     * Flags the draft as changed and recalculates its preliminary cost through
     * onOrderDraftChanged; with no draft nothing happens.
     */
    private void markOrderDraftChanged() {
        if (OrderManager.getInstance().getOrderDraft() != null) {
            OrderManager.getInstance().getOrderDraft().setModified(true);
            onOrderDraftChanged();
        }
    }

    /**
     * Content and markers are left alone while an order is being sent, and the content also while
     * MapManager is locked. Padding is requested only while isPanelHeightApplied is false.
     */
    private void refreshViews() {
        if (orderContentView != null && !isOrderSending && !MapManager.getInstance().isLocked()) {
            orderContentView.update();
        }
        if (mapView != null && !isOrderSending) {
            mapView.updateMarkers();
            mapView.refresh();
        }
        if (!isPanelHeightApplied) {
            updateMapPadding();
        }
    }

    private void stopMapUpdates() {
        if (mapView != null) {
            mapView.stopCrewsUpdating();
            mapView.clearCrews();
        }
    }

    /**
     * The cancel goes on only when the cancel panel holds a cancel state; otherwise null is
     * returned and hideOrderScreen skips the cancel.
     */
    private AccelerateOrderView.OnCancelListener getCancelListener() {
        if (cancelPanel.getCancelState() != null) {
            return () -> onCancelClick();
        }
        return null;
    }

    private void updateOrderContent() {
        orderContentView.update();
    }

    /**
     * Called for each order update on the main thread, before the preliminary info step of
     * subscribeToOrderUpdates. It keeps the chat's order current and keeps the open panels in step
     * with the new data.
     */
    private void onOrderUpdated(Order order) throws Exception {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        if (currentOrder != null) {
            updateChatOrder(currentOrder);
        }
        // Until it has opened, the chat a flagged start asks for is checked again with each update
        // that tells the order's crew and chat.
        if (!isChatChecked && chatEnabled) {
            updateChatVisibility();
        }
        // While the details panel shows where the driver is, it and the camera follow the driver.
        if (detailsPanel.getDisplayState() == AccelerateOrderView.DisplayState.VISIBLE
                && detailsPanel.getWorkMode() == DetailsPanel.WorkMode.DRIVER_LOCATION) {
            onCurrentLocationNeeded();
        }
        // A visible accelerate view is reset on every update and allowed to accelerate again.
        if (accelerateView != null && accelerateView.getDisplayState() == AccelerateOrderView.DisplayState.VISIBLE) {
            accelerateView.reset();
            accelerateView.setCanAccelerate(true);
        }
        // A loading content view is refreshed with the new order, and any wait for a crew ends.
        if (orderContentView != null) {
            if (orderContentView.isLoading()) {
                orderContentView.update();
            }
            if (orderContentView.isWaitingForCrew()) {
                orderContentView.setWaitingForCrew(false);
            }
        }
    }

    /**
     * Runs for CREW_AVAILABLE_AND_ASSIGNED. It stops the order update stream and notifications,
     * marks arrival once, moves the content to status when no panel is open, and restarts crew and
     * marker updates for an active order.
     */
    private void handleOrderUpdate() {
        disposeOrderUpdates();
        OrderManager.getInstance().stopOrderUpdates();
        NotificationHelper.getInstance().clear();
        if (!isArrivalShown) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            if (order != null && (isArrivalShown = order.isCrewArrived())) {
                orderContentView.showArrivedState();
            }
        }
        if (orderContentView.getAnimatingState() != AnimatingState.STATUS) {
            AccelerateOrderView.DisplayState visible = AccelerateOrderView.DisplayState.VISIBLE;
            if (cancelPanel.getDisplayState() != visible && chatView.getDisplayState() != visible
                    && detailsPanel.getDisplayState() != visible && !orderContentView.isLoading()
                    && !orderContentView.isDetailsShown()
                    && orderContentView.getAnimatingState() != AnimatingState.MAXIMIZED) {
                animateToStatus(createAnimationParams(null), () -> updateStatusViews());
            }
        }
        // Compared before the nested dispatch below; the same comparison is repeated after it,
        // because showOrderState can change currentOrderStateType.
        if (!currentOrderStateType.equals(previousOrderStateType)) {
            onOrderStateTypeChanged();
        }
        if (orderControlView != null) {
            orderControlView.updateCancelAvailability(isCancelAvailable());
        }
        if (!isOrderInfoShown) {
            isOrderInfoShown = true;
            onOrderInfoReceived();
        }
        updateCrewMarkers();
        // The first time no crew search is running, the state is set to
        // CREW_AVAILABLE_AND_ASSIGNED, which dispatches back into this method; the latch is set
        // before that call, so the nested run skips this block.
        if (!isCrewAssignedHandled && !OrderManager.getInstance().isCrewSearchInProgress()) {
            isCrewAssignedHandled = true;
            showOrderState(OrderStateType.CREW_AVAILABLE_AND_ASSIGNED);
            notifyCrewAssigned();
        }
        if (!currentOrderStateType.equals(previousOrderStateType)) {
            isPanelHeightApplied = false;
            updateMapPadding();
        }
        if (OrderManager.getInstance().isOrderActive()) {
            requestCrews(false);
            requestCrewPositions(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
            }
        }
        // Cleared on every handled update, after the crew and marker updates are requested.
        isWaitingForOrderUpdate = false;
        if (!isOrderUpdateInitialized) {
            isOrderUpdateInitialized = true;
            startChatUpdates();
        }
    }

    /**
     * Marks the accelerate view visible before any animation, so the touch and back handlers see
     * it at once. It then attaches the view and hands the player a collapse queue for the current
     * content and a semi-expand queue whose start and end flags manage isAccelerating and the
     * expanded layout.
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
     * Disposes and nulls only a live subscription; a reference that is already disposed is left in
     * the field.
     */
    private void disposeOrderUpdates() {
        if (orderUpdatesDisposable != null && !orderUpdatesDisposable.isDisposed()) {
            this.orderUpdatesDisposable.dispose();
            this.orderUpdatesDisposable = null;
        }
    }

    /**
     * Height the sheet rests at when collapsed. With no order, a draft with a selected crew gives
     * the selection row height, else the info text height; a "new" order gives the info text
     * height; any other order gives the state row height when OrderManager has a selected crew,
     * else the selection row height.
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
     * The bottom container and dividers are rebuilt only when the container was gone. Each call
     * replaces the button's click listener, and a null runnable makes the click do nothing.
     */
    private void showPin(Runnable runnable) {
        actionButton.setVisibility(View.VISIBLE);
        if (bottomContainer.getVisibility() == View.GONE) {
            updateBottomContainer();
            updateDividers();
        }
        // The pin label is cleared once the pin's show animation ends.
        ViewAnimations.animateVisibility(pinView, true, () -> hidePinText());
        ViewAnimations.animateVisibility(pinShadow, true, null);
        // The map's own center marker is hidden so only the pin marks the chosen point.
        if (mapView != null) {
            mapView.hideCenterMarker();
        }
        actionButton.setOnClickListener(view -> {
            if (runnable != null) {
                runnable.run();
            }
        });
    }

    /**
     * Hides the progress and frees isOrderSending so another order can be sent; the error itself
     * is only logged.
     */
    private void onOrderSendError(Throwable error) throws Exception {
        hideProgress();
        isOrderSending = false;
        ErrorLogger.getInstance().logError(error);
    }

    /**
     * For a completed calculation: stops the timers, closes an open chat, stops updates, clears
     * the selected crew, preliminary info and draft, resets the controls, hides the order views
     * and then asks for a rating, whose answer leads to onOrderClosed.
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

    /**
     * Disposes a live crews subscription without clearing the field; onPause and onPanelsReset
     * reach it through cancelCrewsUpdates.
     */
    private void disposeCrewsUpdates() {
        if (crewsDisposable != null && !crewsDisposable.isDisposed()) {
            this.crewsDisposable.dispose();
        }
    }

    /**
     * For a Google Pay order the transaction is loaded from PaymentManager; otherwise
     * GpayTransaction.EMPTY_TRAN lets the chains that start from it run the same way.
     */
    private Single<GpayTransaction> loadGpayTransaction() {
        if (OrderManager.getInstance().isGpayPayment()) {
            return PaymentManager.getInstance().loadGpayTransaction();
        }
        return Single.just(GpayTransaction.EMPTY_TRAN);
    }

    /**
     * The content view learns of the confirm before the button's own action runs.
     */
    private void onActionButtonClick(Runnable runnable, View view) {
        if (orderContentView != null) {
            orderContentView.onConfirmClicked();
        }
        runnable.run();
    }

    /**
     * The order is not used; the info comes from getPreliminaryInfo, resubscribed while
     * isRetryableError allows.
     */
    private Publisher<OrderPreliminaryInfo> loadPreliminaryInfo(Order order) throws Exception {
        return getPreliminaryInfo().retry(error -> handleLoadingError(error)).subscribeOn(Schedulers.io());
    }

    /**
     * For ORDER_CANCELED: stops the timers, updates and notifications, forgets the crew and
     * preliminary info, then asks the server to close or reject the order; only success leaves for
     * the main screen.
     */
    private void onOrderCanceled() {
        stopTimers();
        OrderManager.getInstance().stopOrderUpdates();
        NotificationHelper.getInstance().clear();
        resetOrder();
        closeOrder(() -> onOrderCancelSuccess(), error -> onOrderCancelError(error));
    }

    /**
     * Does nothing when already in SELECTION. Map gestures are turned off for the run and back on
     * in onSelectionRestored when the animation ends.
     */
    private void animateToSelection(DragState dragState, AnimationCallback.OnEnd callback) {
        if (orderContentView.getAnimatingState() != AnimatingState.SELECTION) {
            touchableMapLayer.setMapUserInteractionEnabled(false);
            Queue<AnimationStep> hideQueue = animatorController.createCollapseQueue(dragState, false, () -> onSelectionCollapseEnd());
            Queue<AnimationStep> showQueue = animatorController.createAnimationQueue(dragState, ComplexAnimatorController.Animation.SELECT);
            animationQueueDispatcher.play(showQueue, hideQueue, () -> onSelectionShown(callback));
        }
    }

    /**
     * Runs only when cost recalculation is enabled: each change of the order request starts a
     * preliminary cost calculation on the io scheduler. flatMap lets calculations overlap, their
     * results are dropped here, and only errors are logged.
     */
    private void subscribeToCostRecalculation() {
        OrderManager orderManager = OrderManager.getInstance();
        if (orderManager.isCostRecalculationEnabled()) {
            Disposable disposable = orderManager.observeOrderRequestChanges()
                    .flatMap(change -> orderManager.calculatePreliminaryCost(orderManager.getOrderRequest()).toObservable().subscribeOn(Schedulers.io()))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(info -> {}, ErrorLogger.getInstance()::logError);
            disposables.add(disposable);
        }
    }

    /**
     * Checked in order: an order with no selected crew is an auto-search cancel, even when it is
     * waiting_confirm; an order in waiting_confirm with a crew is a cancel during the availability
     * check; anything else, including no order at all, is a plain order cancel.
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
     * ACTION_DOWN takes the first matching branch: hide the accelerate view, hide the cancel
     * panel, open selection if crews exist, close details, go to status, or collapse. ACTION_UP
     * and ACTION_CANCEL only perform a click. The method returns false, so the event is
     * not consumed here.
     */
    private boolean onTouchAreaTouch(View view, MotionEvent event) {
        if (event != null) {
            int action = event.getAction();
            if (action != MotionEvent.ACTION_DOWN) {
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    touchArea.performClick();
                }
            } else {
                AccelerateOrderView.DisplayState visible = AccelerateOrderView.DisplayState.VISIBLE;
                if (accelerateView.getDisplayState().equals(visible)) {
                    hideAccelerateView();
                } else if (cancelPanel.getDisplayState().equals(visible)) {
                    hideCancelPanel(false);
                } else if (orderContentView.isSelectionAvailable() && orderContentView.hasCrews()) {
                    animateToSelection(createAnimationParams(null), null);
                } else if (orderContentView.isDetailsShown()) {
                    orderContentView.hideDetails();
                } else if (orderContentView.isSelectionAvailable()) {
                    animateToStatus(createAnimationParams(null), null);
                } else {
                    collapseOrderPanel(null);
                }
            }
        }
        return false;
    }

    /**
     * Clears the current order and runs the pending history callback before starting the main
     * screen and finishing this one.
     */
    private void openMainScreen() {
        OrderManager.getInstance().setCurrentOrder(null);
        clearCallbacks();
        MainActivity.start(this);
        finish();
    }

    /**
     * Reached once the trip is rated. Unlike onOrderFinished it also resets addresses and options,
     * then closes or rejects the order on the server; only success leaves for the main screen, and
     * a failure re-enables the button.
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
     * When touchArea is gone, nothing is collapsed first and an empty hide queue is played
     * instead.
     */
    private void animateToStatus(DragState dragState, AnimationCallback.OnEnd callback) {
        if (orderContentView.getAnimatingState() != AnimatingState.STATUS) {
            Queue<AnimationStep> hideQueue = touchArea.getVisibility() != View.GONE
                    ? animatorController.createCollapseQueue(dragState, false, () -> onStatusCollapseEnd())
                    : animatorController.createEmptyQueue();
            Queue<AnimationStep> showQueue = animatorController.createAnimationQueue(dragState, ComplexAnimatorController.Animation.STATUS,
                    () -> onStatusAnimationEnd());
            animationQueueDispatcher.play(showQueue, hideQueue, () -> onStatusShown(callback));
        }
    }

    /**
     * One second later, on the main thread, runs checkOnlinePayment; onPaymentCheckError uses it
     * to repeat a failed check and onResume to start the first one.
     */
    private void scheduleDelayedCheck() {
        Disposable disposable = Completable.timer(1000L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> checkOrderAfterDelay(), ErrorLogger.getInstance()::logError);
        disposables.add(disposable);
    }

    /**
     * A refund is requested only when a hold is active, a current order exists, the transaction is
     * not completed and a transaction exists. Otherwise Completable.complete() is returned and no
     * payment call is made.
     */
    private Completable getGpayRefund() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        OrderManager orderManager = OrderManager.getInstance();
        GpayTransaction transaction = paymentManager.getGpayState().getTransaction();
        if (paymentManager.getGpayState().isHoldActive() && orderManager.getCurrentOrder() != null
                && !paymentManager.isTransactionCompleted() && transaction != null) {
            return paymentManager.cancelTransaction().ignoreElement();
        }
        return Completable.complete();
    }

    /**
     * The button's new click action is set even without a map. The ripple and departure-with-crews
     * modes keep the map still, any other stored mode gets gestures and long presses back; the
     * stored mode is applied and address picking by moving is turned off.
     */
    private void restoreMapState(Runnable runnable) {
        actionButton.setOnClickListener(view -> {
            if (runnable != null) {
                runnable.run();
            }
        });
        if (markersDisplayingType != null && mapView != null) {
            boolean enabled = markersDisplayingType != MarkersDisplayingType.RIPPLE_ANIMATION
                    && markersDisplayingType != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            touchableMapLayer.setMapUserInteractionEnabled(enabled);
            touchableMapLayer.setLongPressable(enabled);
            mapView.setMarkersDisplayingType(this.markersDisplayingType);
            mapView.setAddressTypeToSelectByMoving(null);
            mapView.refresh();
        }
    }

    /**
     * Ends the accelerate flow: puts the content back into interceptableLayout, hides the dim
     * background, reapplies the stored map mode with a button that does nothing, hides the view
     * and lets panel touches through again.
     */
    private void onAccelerateHidden() {
        removeOverlay(interceptableLayout, orderContentView);
        restoreMapInteraction();
        accelerateView.setDisplayState(AccelerateOrderView.DisplayState.HIDDEN);
        onAccelerateViewHidden();
        isAccelerating = false;
    }

    /**
     * The info is not used: it passes only while no order has been created, so the location
     * request that follows runs only for a draft.
     */
    private boolean shouldShowPreliminaryInfo(OrderPreliminaryInfo info) throws Exception {
        return isPreliminaryInfoNeeded();
    }

    /**
     * For ORDER_ABORTED and for refusing a creation warning: the same teardown as onOrderCanceled,
     * then a close or reject on the server.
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
     * Unlike disposeOrderUpdates, this disposes without checking isDisposed() first.
     */
    private void disposeTimer() {
        if (timerDisposable != null) {
            timerDisposable.dispose();
            this.timerDisposable = null;
        }
    }

    /**
     * Fire-and-forget refund of a held Google Pay transaction; errors are only logged.
     */
    private void refundGpayTransaction() {
        Disposable disposable = getGpayRefund().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {}, ErrorLogger.getInstance()::logError);
        disposables.add(disposable);
    }

    /**
     * Up and cancel get the same handling: they clear the drag flags, reset the animator on
     * interceptableLayout and pass the final position on. Every event also goes to swipeDetector.
     * The method always returns true, so the panel receives the whole gesture even when touch is
     * disabled.
     */
    private boolean onPanelTouch(View view, MotionEvent event) {
        if (isPanelTouchEnabled() && event != null) {
            int action = event.getAction();
            if (action != MotionEvent.ACTION_DOWN) {
                if (action != MotionEvent.ACTION_UP) {
                    if (action == MotionEvent.ACTION_MOVE) {
                        // The dim overlay goes in on the first move of a gesture only.
                        if (!isDragStarted) {
                            isDragStarted = true;
                            addOverlay(orderContentView);
                        }
                        // A move drags the panel only while it can still open further upward or
                        // close further downward.
                        if (isDragAllowed && (canExpand(true) || canCollapse(true))) {
                            dragAnimator.onDrag(createAnimationParams(event), this);
                        }
                    } else if (action == MotionEvent.ACTION_CANCEL) {
                        isDragAllowed = true;
                        isDragStarted = false;
                        dragAnimator.reset(interceptableLayout);
                        dragAnimator.onDrag(createAnimationParams(event), this);
                    }
                } else {
                    isDragAllowed = true;
                    isDragStarted = false;
                    dragAnimator.reset(interceptableLayout);
                    dragAnimator.onDrag(createAnimationParams(event), this);
                }
            } else {
                isDragAllowed = true;
                dragAnimator.onDrag(createAnimationParams(event), this);
            }
            swipeDetector.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Stops the controls' progress and shows their actions again after a successful order state
     * refresh.
     */
    private void onOrderControlUpdated() throws Exception {
        if (orderControlView != null) {
            orderControlView.hideProgress();
            orderControlView.showActions();
        }
    }

    /**
     * isOrderSending is cleared first, so every outcome lets refreshViews resume. The checks run
     * in a fixed order: created, payment rejected, failed, rejected, blacklisted, warning.
     * A short or empty balance asks to refill it; anything else shows the generic error dialog.
     */
    private void onOrderCreatingResponse(OrderForCreatingResponse response) {
        hideProgress();
        isOrderSending = false;
        updateActionButtonState();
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
                        OrderManager.getInstance().setOrderResponse(response);
                        showWarningDialog(response.getWarningMessage(), () -> onConfirmationAccepted());
                        return;
                    }
                    // Checked after the warning, so a response that carries both a warning and a
                    // short balance shows the warning; a short balance or a required payment asks
                    // for funds.
                    if (response.isInsufficientFunds() || response.isPaymentRequired()) {
                        showInsufficientFundsDialog();
                        return;
                    }
                    showOrderErrorDialog();
                    return;
                }
            } else {
                // A payment rejection clears the stored payment data and reloads the methods, then
                // falls through to the rejected dialog, which asks to check the payment method; a
                // plain rejection shows the server's message there.
                clearPaymentData();
                reloadPaymentMethods();
            }
            showOrderRejectedDialog(response.isPaymentRejected() ? getString(R.string.select_crew_order_rejected) : response.getMessage());
        }
    }

    /**
     * Three sources in order: a fresh server calculation when a reload was asked for (the flag is
     * cleared first), the info cached in OrderManager, or an empty OrderPreliminaryInfo so the
     * chain still emits.
     */
    private Flowable<OrderPreliminaryInfo> getPreliminaryInfo() {
        if (needPreliminaryInfoReload) {
            needPreliminaryInfoReload = false;
            OrderManager orderManager = OrderManager.getInstance();
            return orderManager.calculatePreliminaryCost(orderManager.getOrderRequest()).toFlowable();
        }
        if (OrderManager.getInstance().getPreliminaryInfo() != null) {
            return Flowable.just(OrderManager.getInstance().getPreliminaryInfo());
        }
        return Flowable.just(new OrderPreliminaryInfo());
    }

    // ========== Order state machine ==========

    private void setCrewState(OrderStateType state) {
        // Each state change in this class goes through here, so previousOrderStateType holds the
        // value just replaced; setting the same state twice makes both fields equal, which most
        // handlers read as no change.
        previousOrderStateType = currentOrderStateType;
        currentOrderStateType = state;
    }

    // ========== Crew state handling ==========

    private void checkCrewAvailability() {
        // Resolved only once; the settings are read only while the choice is still UNKNOWN.
        if (crewsChoice == CrewsChoice.UNKNOWN) {
            SettingsManager settings = SettingsManager.getInstance();
            boolean crewsEnabled = settings.isCrewChoiceEnabled() && settings.hasAvailableCrews();
            crewsChoice = crewsEnabled ? CrewsChoice.AVAILABLE : CrewsChoice.UNAVAILABLE;
        }

        // With no crew choice, the top constraints of the main containers are cleared through
        // applyConstraintsForMode.
        if (crewsChoice == CrewsChoice.UNAVAILABLE) {
            applyConstraintsForMode();
        }
    }

    private void resetOrderState2() {
        if (orderMode != OrderMode.RESTORING_EXISTING_ORDER) {
            if (orderControlView != null) {
                orderControlView.showWaiting();
            }
            OrderManager.getInstance().resetUpdates();
            UpdateManager.getInstance().restart();
            new Handler().postDelayed(this::onOrderStateRetry, 2000L);
        } else {
            setCrewState(OrderStateType.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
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

    private String getCurrentCrewId() {
        Crew crew = getOrderCrew();
        if (crew == null) {
            return null;
        }
        return String.valueOf(crew.getId());
    }

    // ========== Layout helpers ==========

    private int getBottomInsetHeight() {
        // Same value as getBottomViewsHeight, used where the map's bottom padding is set.
        return getBottomViewsHeight();
    }

    /**
     * Sum of ViewSizeUtils.getFullHeight over the content layout, the bottom container and the
     * draggable container.
     */
    private int getBottomViewsHeight() {
        return ViewSizeUtils.getFullHeight(interceptableLayout)
                + ViewSizeUtils.getFullHeight(bottomContainer)
                + ViewSizeUtils.getFullHeight(draggableContainer);
    }

    /**
     * Tallest the sheet may be dragged: the root height less the small header, one corner radius,
     * the crew panel and the action button, with the radius added back for rounded corners. The
     * crew panel is orderControlView when attached, else crewsView. Example: 2000 - 100 - 20 - 300
     * - 120 + 20 = 1480.
     */
    private int computeSheetTranslation() {
        int cardPadding = (int) getResources().getDimension(R.dimen.header_view_height_small);
        int borderRadius = (int) getResources().getDimension(
                R.dimen.main_screen_default_corner_radius);

        int crewPanelHeight;
        if (orderControlView.isAttachedToWindow()) {
            crewPanelHeight = orderControlView.getHeight();
        } else {
            crewPanelHeight = crewsView.getHeight();
        }

        int cornerCorrection = orderContentView.hasRoundedCorners() ? borderRadius : 0;

        return rootContainer.getMeasuredHeight()
                - cardPadding
                - borderRadius
                - crewPanelHeight
                - ViewSizeUtils.getFullHeight(actionButton)
                + cornerCorrection;
    }

    // ========== Chat ==========

    private void updateMessageCounter(boolean includeSelected) {
        // The count shows only for an order with unread messages. Vibration fires only when the
        // counter goes from empty to a number while the chat is closed: an empty counter and two
        // unread messages vibrate and show 2, and a later 3 only changes the text.
        int unreadCount;
        if (OrderManager.getInstance().hasOrder() && (unreadCount = getUnreadChatCount(includeSelected)) > 0) {
            if (orderControlView.getMsgCount().getText() == null
                    || orderControlView.getMsgCount().getText().toString().isEmpty()) {
                if (chatView != null && chatView.getDisplayState() != AccelerateOrderView.DisplayState.VISIBLE) {
                    vibrateShort();
                }
            }
            orderControlView.getMsgCount().setText(String.valueOf(unreadCount));
            orderControlView.getMsgCount().setVisibility(View.VISIBLE);
        } else {
            orderControlView.getMsgCount().setText(null);
            orderControlView.getMsgCount().setVisibility(View.INVISIBLE);
        }
    }

    /**
     * With no order the icon is left as it is.
     */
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

    private DragState createAnimationParams(MotionEvent event) {
        // Snapshots the views and flags the animators need. alphaView is the accelerate view when
        // it is visible, else the cancel panel when visible, else the content's own fade target.
        // Each call builds a new DragState, so the values read here are fixed at the call.
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();
        OrderOptions orderOptions = orderManager.getOrderOptions();
        DragState dragState = new DragState();
        dragState.rootView = rootContainer;
        dragState.draggableView = draggableContainer;
        dragState.interceptLayout = interceptableLayout;
        dragState.bottomView = bottomContainer;
        dragState.backgroundView = touchArea;
        dragState.motionEvent = event;
        dragState.contentView = orderContentView;
        dragState.hasOrder = order != null;
        dragState.specialTransport = orderManager.isSpecialTransportOrder()
                || (orderOptions != null && orderOptions.getSpecialTransport() != null);
        AccelerateOrderView.DisplayState accelerateState = accelerateView.getDisplayState();
        dragState.alphaView = accelerateState == AccelerateOrderView.DisplayState.VISIBLE
                ? accelerateView
                : cancelPanel.getDisplayState() == AccelerateOrderView.DisplayState.VISIBLE
                        ? cancelPanel
                        : orderContentView.getViewToAlphaAnimation();
        dragState.fadeView = orderControlView;
        dragState.orderState = crewsRefreshPending || order == null
                ? null
                : order.getState();
        dragState.contentHeight = contentHeight;
        dragState.containerHeight = containerHeight;
        dragState.mapState = orderManager.getMapState();
        dragState.roundedCorners = orderContentView.hasRoundedCorners();
        dragState.orderCreationAllowed = isOrderCreationAllowed();
        return dragState;
    }

    /**
     * Puts the content back, hides the accelerate, chat and details panels, then runs the callback
     * one second later through a Handler of the calling thread.
     */
    private void hideChatWithCallback(OrdersHistoryActivity.Callback callback) {
        resetContentViews(interceptableLayout, orderContentView);
        accelerateView.setDisplayState(AccelerateOrderView.DisplayState.HIDDEN);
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
        // Runs for CREW_ARRIVED_TO_DEPARTURE_ADDRESS. Updates and the update clock restart first;
        // crewChanged is taken before the UI moves and is false when the previous state was
        // CREW_AVAILABLE. The content goes to status unless it is already there, maximized,
        // resizing or under the chat.
        OrderManager.getInstance().resetUpdates();
        UpdateManager.getInstance().restart();
        boolean crewChanged =
                previousOrderStateType != OrderStateType.CREW_AVAILABLE && isCrewStateChanged();

        if (orderContentView.getAnimatingState() != AnimatingState.STATUS
                && orderContentView.getAnimatingState() != AnimatingState.MAXIMIZED
                && chatView.getDisplayState() != AccelerateOrderView.DisplayState.VISIBLE
                && !orderContentView.isExpanding()
                && !orderContentView.isCollapsing()) {
            animateToStatus(createAnimationParams(null), () -> showCheckingCrewAvailability());
        }

        if (orderControlView != null) {
            orderControlView.showCrewAtPlace(crewChanged);
        }

        showOrderUpdating();

        if (!currentOrderStateType.equals(previousOrderStateType)) {
            isPanelHeightApplied = false;
            updateMapPadding();
        }

        if (OrderManager.getInstance().hasOrder()) {
            updateChatIcon(false);
            updateMessageCounter(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
            }
        }

        isCrewSelectionActive = false;
        if (!isCrewAtPlaceLogged) {
            isCrewAtPlaceLogged = true;
            logCrewAtPlaceEvent();
        }
    }

    private void updateOrderState(Order order) {
        // After a successful order edit, the first state update resets the accelerate view and the
        // controls once.
        if (crewStateSubscribed) {
            crewStateSubscribed = false;
            accelerateView.reset();
            orderControlView.reset();
        }

        if (order != null && order.getState() != null) {
            String state = order.getState();
            // Maps server state strings to OrderStateType. An unrecognised string leaves the state
            // unchanged, but the state is still logged.
            switch (state) {
                // Besides setting the state, this also shows the crew with the departure address
                // and the accepted order's controls.
                case "moving_to_source_address":
                    setCrewState(OrderStateType.MOVING_TO_SOURCE_ADDRESS);
                    handleOrderState();
                    onOrderInfoReceived();
                    updateAcceptedOrderControls();
                    break;
                case "new":
                    setCrewState(OrderStateType.NEW);
                    isCrewListUpdating = false;
                    handleOrderState();
                    updateNewOrderControls();
                    break;
                case "client_inside":
                    setCrewState(OrderStateType.CREW_IS_ON_THE_WAY);
                    handleOrderState();
                    break;
                case "waiting_hold":
                    setCrewState(OrderStateType.ORDER_STATE_WAITING_HOLD);
                    handleOrderState();
                    break;
                case "crew_assigned":
                    setCrewState(OrderStateType.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
                    handleOrderState();
                    // The map takes gestures again, as it does on the order reopened, once a car is
                    // assigned to an order made on the screen.
                    touchableMapLayer.setMapUserInteractionEnabled(true);
                    touchableMapLayer.setLongPressable(SettingsManager.getInstance().isMapLongPressEnabled());
                    break;
                case "crew_at_place":
                    setCrewState(OrderStateType.CREW_ARRIVED_TO_DEPARTURE_ADDRESS);
                    handleOrderState();
                    break;
                case "pay_type_defined":
                    // These last states are dispatched only on entry, so repeated updates with the
                    // same state do not finish, abort or recalculate twice.
                    if (!OrderStateType.PAY_TYPE_DEFINED.equals(currentOrderStateType)) {
                        setCrewState(OrderStateType.PAY_TYPE_DEFINED);
                        handleOrderState();
                    }
                    break;
                case "finished":
                    if (!OrderStateType.TRIP_COMPLETED.equals(currentOrderStateType)) {
                        setCrewState(OrderStateType.TRIP_COMPLETED);
                        handleOrderState();
                    }
                    break;
                case "aborted":
                    if (!OrderStateType.ORDER_ABORTED.equals(currentOrderStateType)) {
                        setCrewState(OrderStateType.ORDER_ABORTED);
                        handleOrderState();
                    }
                    break;
                case "calc_completed":
                    if (!OrderStateType.ORDER_CALCULATION_COMPLETED.equals(currentOrderStateType)) {
                        setCrewState(OrderStateType.ORDER_CALCULATION_COMPLETED);
                        handleOrderState();
                    }
                    break;
                case "in_queue":
                    setCrewState(OrderStateType.IN_QUEUE);
                    handleOrderState();
                    updateNewOrderControls();
                    break;
                case "driver_refused":
                    setCrewState(OrderStateType.CREW_UNAVAILABLE);
                    handleOrderState();
                    break;
                case "waiting_confirm":
                    setCrewState(OrderStateType.CREW_AVAILABLE);
                    handleOrderState();
                    break;
            }
            ErrorLogger.getInstance()
                    .logDebug(getClass(), String.valueOf(currentOrderStateType));
        }
    }

    /**
     * Brings the content back and, unless the current order carries crew info, shows auto search,
     * then hides every overlay panel. With notifyCancel the cancel is passed on only when the
     * cancel panel holds a state.
     */
    private void hideOrderScreen(boolean notifyCancel) {
        resetContentViews(interceptableLayout, orderContentView);
        if (!hasOrderError()) {
            showAutoSearchState();
        }
        accelerateView.setDisplayState(AccelerateOrderView.DisplayState.HIDDEN);
        cancelPanel.setDisplayState(AccelerateOrderView.DisplayState.HIDDEN);
        hideAllPanels();
        ignoreTouch = false;

        if (notifyCancel) {
            AccelerateOrderView.OnCancelListener listener = getCancelListener();
            if (listener != null) {
                listener.onCancel();
            }
        }
    }

    /**
     * Runs for CREW_IS_ON_THE_WAY, which the server sends as client_inside. It stops the order
     * update stream, restarts the updates, moves the content to status when nothing is in the way,
     * and shows the crew with the arrival address. The padding is not applied here; clearing the
     * flag lets the next refreshViews do it.
     */
    private void showCrewAvailable() {
        cancelStatusSubscription();
        OrderManager.getInstance().resetUpdates();
        UpdateManager.getInstance().restart();

        if (orderContentView.getAnimatingState() != AnimatingState.STATUS
                && orderContentView.getAnimatingState() != AnimatingState.MAXIMIZED
                && chatView.getDisplayState() != AccelerateOrderView.DisplayState.VISIBLE
                && !orderContentView.isExpanding()
                && !orderContentView.isCollapsing()) {
            animateToStatus(createAnimationParams(null), () -> showCheckingCrewAvailability());
        }

        if (orderControlView != null) {
            orderControlView.showCrewOnWay(isCrewStateChanged());
        }

        if (!currentOrderStateType.equals(previousOrderStateType)) {
            isPanelHeightApplied = false;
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
        if (!isCrewOnWayLogged) {
            isCrewOnWayLogged = true;
            logCrewOnWayEvent();
        }
    }

    // ========== Touch handling ==========

    private void setupPanelTouchListener() {
        touchArea.setOnTouchListener((view, event) -> onPanelTouch(view, event));
    }

    // Splits a gesture between the draggable sheet and the content below it
    private boolean handleDragTouch(View view, MotionEvent event) {
        // While any panel is open, or the crews panel is barred, every event goes straight to the
        // content's first visible child and nothing else is tracked.
        if (!isAllPanelsHidden() || event == null) {
            if (event != null) {
                relayTouchToChild(event);
            }
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartY = event.getRawY();
                touchStartX = event.getRawX();
                dispatchTouchToDraggable(event);
                relayTouchToChild(event);
                break;

            case MotionEvent.ACTION_MOVE:
                // Moves are ignored until OrderManager has a departure point.
                if (!isMapLocationDetected()) {
                    break;
                }

                // With no swipe detected, a move goes to the content. While swiping, a sheet that
                // can still resize takes it through draggableContainer; otherwise it goes to the
                // content only when the content can scroll that way (UP with ignoreTouch, DOWN
                // with ignoreTouchSecondary), and any other move is dropped.
                boolean canDrag = canDragSheet();
                if (canDrag) {
                    boolean scrollable = isContentScrollable(false)
                            || shouldCollapseDraggable(false);
                    if (scrollable) {
                        if (!addressChanging) {
                            dispatchTouchToDraggable(event);
                        }
                        break;
                    }
                    if ((bottomSheetState != SwipeDirectionDetector.Direction.UP || !ignoreTouch)
                            && (bottomSheetState != SwipeDirectionDetector.Direction.DOWN || !ignoreTouchSecondary)) {
                        break;
                    }
                    addressChanging = true;
                }
                relayTouchToChild(event);
                isDragEnabled = true;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dispatchTouchToDraggable(event);
                // A finished gesture reaches the content when the content took part in it or when
                // it moved less than 30 px and so counts as a tap.
                if (isDragEnabled || isTapNearby(event.getRawY(), event.getRawX())) {
                    relayTouchToChild(event);
                }
                // Every per-gesture field is reset so the next ACTION_DOWN starts clean.
                bottomSheetState = SwipeDirectionDetector.Direction.NOT_DETECTED;
                isDragEnabled = false;
                touchStartY = -1f;
                touchStartX = -1f;
                addressChanging = false;
                break;
        }

        // The detector sees every event so bottomSheetState follows the gesture; returning false
        // leaves the event unconsumed for the view itself.
        swipeDetector.onTouchEvent(event);
        return false;
    }

    // ========== Navigation ==========

    private void onBackClick(View view) {
        // The location button closes the screen the way back does.
        closeOrderScreen();
    }

    // ========== Network/error ==========

    private void onLoadError(Throwable throwable) throws Exception {
        // A message that parses to 104 refunds the Google Pay hold and warns that the order was
        // cancelled; a non-numeric message is logged as a NumberFormatException. The original
        // error is logged on every path.
        if (throwable.getMessage() != null && !throwable.getMessage().isEmpty()) {
            try {
                int errorCode = Integer.parseInt(throwable.getMessage());
                if (errorCode == 104) {
                    refundGpayTransaction();
                    showOrderCancelledWarning();
                }
            } catch (NumberFormatException e) {
                ErrorLogger.getInstance().logError(e);
            }
        }
        ErrorLogger.getInstance().logError(throwable);
    }

    // ========== Order refresh ==========

    private void refreshOrderState() {
        if (OrderManager.getInstance().hasPenalty()) {
            showPenaltyDialog();
        }
        OrderManager orderManager = OrderManager.getInstance();
        SettingsManager.getInstance().setOrderSettings(orderManager.getOrderSettings());
        subscribeToOrderUpdates();
        orderManager.resetUpdates();
        UpdateManager.getInstance().restart();
        isCrewsAssigned = false;

        if (orderControlView != null) {
            orderControlView.showCrewAssigned(isCrewStateChanged());
        }
        crewsRefreshPending = false;

        resetCrewsSelection();

        if (!currentOrderStateType.equals(previousOrderStateType)) {
            isPanelHeightApplied = false;
            updateMapPadding();
        }

        if (orderContentView != null) {
            orderContentView.updateContent();
        }
    }

    /**
     * Emits the stored id unchanged unless a created order in a final state still needs loading,
     * in which case the load result is emitted instead. Example: an id of -1 is emitted at once,
     * and so is any id of an order that is not yet final.
     */
    private Flowable<Long> getOrderLoadObservable() {
        OrderManager orderManager = OrderManager.getInstance();
        long orderId = orderManager.getOrderId();
        if (orderId == -1L
                || !orderManager.hasOrder()
                || !isOrderInFinalState()
                || orderManager.isOrderLoaded()) {
            return Flowable.just(orderId);
        }
        return orderManager.loadOrder(orderId).toFlowable();
    }

    // ========== Layout/measurement ==========

    private void updateMapPadding() {
        // Padding is applied from two one-shot global layout listeners, one per measured view;
        // each applies it when both heights are positive and no panel is animating or open.
        // isPanelHeightApplied is set even when the method returns early.
        isPanelHeightApplied = true;

        if (mapView == null || orderControlView == null || orderContentView == null) {
            return;
        }

        ViewTreeObserver containerObs = interceptableLayout.getViewTreeObserver();
        if (containerObs.isAlive()) {
            containerObs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    interceptableLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (interceptableLayout.getMeasuredHeight() == 0) {
                        // measure(0, 0) passes UNSPECIFIED specs, giving the layout's wanted size
                        // when it has not been laid out yet.
                        interceptableLayout.measure(0, 0);
                    }
                    // Holds the measured height of interceptableLayout.
                    measuredLayoutHeight = interceptableLayout.getMeasuredHeight();

                    if (measuredLayoutHeight > 0 && measuredContainerHeight > 0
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
                                // removed, nothing retries until updateMapPadding runs again.
                                return;
                            }
                            measuredContainerHeight = bottomContainer.getMeasuredHeight();

                            if (measuredLayoutHeight > 0 && measuredContainerHeight > 0
                                    && mapView != null && areAllPanelsIdle()) {
                                mapView.setBottomPadding(computeBottomPadding());
                            }
                        }
                    });
        }
    }

    /**
     * In status mode with an order, a driver_refused order in EXPANDED uses the content's full
     * measured height and any other its visible height; status mode with no order uses all bottom
     * views. The controls' measured height is added whenever they exist. Example: visible 600 plus
     * controls 200 gives 800.
     */
    private int computeBottomPadding() {
        int totalHeight = 0;

        if (orderContentView != null) {
            if (orderContentView.isStatusMode()) {
                Order order = OrderManager.getInstance().getCurrentOrder();
                if (order != null) {
                    if (order.getState() != null
                            && order.getState().equals("driver_refused")
                            && orderContentView.getAnimatingState() == AnimatingState.EXPANDED) {
                        totalHeight += orderContentView.getMeasuredHeight();
                    } else {
                        totalHeight += orderContentView.getVisibleHeight();
                    }
                } else {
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

    /**
     * Tints the requirements badge background with the accent colour and sets it on
     * badgeCountText, which setupRequirementsBadge stores as requirementsCountView.
     */
    private void applyRequirementsCountBackground() {
        GradientDrawable drawable = (GradientDrawable) ResourcesCompat.getDrawable(getResources(),
                R.drawable.requirements_count_background, null);
        if (drawable != null) {
            drawable.setColor(ContextCompat.getColor(this, R.color.accent));
            requirementsCountView.setBackground(drawable);
            requirementsCountView.postInvalidate();
        }
    }

    /**
     * Hides the draggable handle, makes the layouts transparent and brings the main panels back
     * half a second later.
     */
    private void hideDetailInfo() {
        draggableContainer.setVisibility(View.GONE);
        orderContentView.setBackgroundResource(R.drawable.crew_group_detail_info_background);
        interceptableLayout.setBackgroundColor(
                ContextCompat.getColor(this, android.R.color.transparent));
        new Handler().postDelayed(this::onDetailInfoHidden, 500L);
    }

    private void hideSheetHandle() {
        touchArea.setVisibility(View.GONE);
    }

    /**
     * The list is not read: each crews update marks crews as loaded, and the map redraws its crews
     * only while the chat is hidden.
     */
    private void refreshOrdersList(List orderStates) throws Exception {
        CrewsManager.getInstance().setCrewsLoaded(true);
        if (mapView != null && chatView != null && chatView.getDisplayState() == AccelerateOrderView.DisplayState.HIDDEN) {
            mapView.showCrews();
            mapView.refresh();
        }
    }

    /**
     * Setting isCrewsPanelAllowed to false first makes isAllPanelsHidden return false while the state is
     * rebuilt.
     */
    private void restoreCrewState() {
        isCrewsPanelAllowed = false;
        stopHintAnimations();
        OrderManager orders = OrderManager.getInstance();
        // A crew picked before the check is applied to the order and then removed from the
        // available list, unless a selection is already in progress.
        if (orders.getSelectedCrew() != null && !isCrewSelectionActive) {
            orders.applySelectedCrew(orders.getSelectedCrew());
            removeSelectedCrew();
        }
        if (!isCrewSelectionActive) {
            if (!orders.isOrderConfirmed() && orderMode == OrderMode.RESTORING_EXISTING_ORDER) {
                orderControlView.showRestoringState();
            } else {
                orderControlView.showCrewsSearch(isCrewStateChanged());
            }
        }
        // Crew, tracking and status streams stop before subscribeToCrews, so the old and new
        // subscriptions never run together.
        orders.stopCrewsUpdates();
        TrackingManager.getInstance().stop();
        cancelStatusSubscription();
        subscribeToCrews();
        // The selection UI animates in only on entering CREW_UNAVAILABLE, not on repeats of that
        // state.
        if (previousOrderStateType != OrderStateType.CREW_UNAVAILABLE
                && currentOrderStateType == OrderStateType.CREW_UNAVAILABLE) {
            if (awaitingFirstCrewsCheck && orderMode == OrderMode.RESTORING_EXISTING_ORDER) {
                awaitingFirstCrewsCheck = false;
                createAnimationCallback().onAnimationEnd();
            } else {
                if (orderContentView.isInfoExpanded() && !SettingsManager.getInstance().isPanelLocked()) {
                    orderContentView.collapseInfo();
                }
                animateToSelection(createAnimationParams(null), createAnimationCallback());
            }
        }
        // Selection mode holds only while a crew is selected and the content is in SELECTION.
        crewsView.setSelectionMode(OrderManager.getInstance().getSelectedCrew() != null && orderContentView.getAnimatingState() == AnimatingState.SELECTION);
    }

    private void startTimeoutTimer() {
        interactionTimeoutDisposable = Completable.timer(5, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> clearUserInteracted());
        disposables.add(interactionTimeoutDisposable);
    }

    /**
     * The badge shows when any order is active; its count adds special transport orders.
     */
    private void updateOrderBadge() {
        badgeView.setVisibility(isAnyOrderActive() ? View.VISIBLE : View.GONE);
        badgeCountText.setText(String.valueOf(getTotalOrdersCount()));
    }

    /**
     * Touches on the draggable handle drive the same panel drag as the dim background does.
     */
    private void installRootTouchListener() {
        draggableContainer.setOnTouchListener((view, event) -> onPanelTouch(view, event));
    }

    /**
     * Active orders plus special transport orders: two active and one special transport give 3.
     */
    private int getTotalOrdersCount() {
        return OrderManager.getInstance().getActiveOrdersCount() + (isSpecialTransportEnabled() ? SpecialTransportManager.getInstance().getOrdersCount() : 0);
    }

    private void scheduleCrewsUpdate() {
        dragAnimator.animateToCollapsed(createAnimationParams(null), () -> collapseContainer());
    }

    /**
     * True only while the crews panel is allowed and neither the chat, the details panel nor the
     * accelerate view is visible; the cancel panel is not part of this check.
     */
    private boolean isAllPanelsHidden() {
        return isCrewsPanelAllowed
                && chatView.getDisplayState() != AccelerateOrderView.DisplayState.VISIBLE
                && detailsPanel.getDisplayState() != AccelerateOrderView.DisplayState.VISIBLE
                && accelerateView.getDisplayState() != AccelerateOrderView.DisplayState.VISIBLE;
    }

    /**
     * isCrewStateChanged tells the controls whether the state really changed, so they can animate
     * only then.
     */
    private void updateOrderControls() {
        if (orderControlView != null) {
            orderControlView.updateButtons(isCrewStateChanged());
        }
    }

    /**
     * Not cancelable: with no mode onCreate stops before building the screen, and
     * onLaunchTypeSelected recreates it once a type is chosen.
     */
    private void showLaunchTypeDialog() {
        LaunchTypeDialog dialog = new LaunchTypeDialog();
        dialog.setListener(this);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "LAUNCH_TYPE_DIALOG_TAG");
    }

    /**
     * Counts the streamed active orders plus special transport ones, a null list counting as zero;
     * the badge hides when the sum is zero or OrderManager has no active order.
     */
    private void updateBadgeForOrders(List<ActiveOrder> orders) {
        if (isAnyOrderActive()) {
            int totalOrders = (isSpecialTransportEnabled() ? SpecialTransportManager.getInstance().getOrdersCount() : 0) + (orders != null ? orders.size() : 0);
            badgeView.setVisibility(totalOrders > 0 ? View.VISIBLE : View.GONE);
            badgeCountText.setText(String.valueOf(totalOrders));
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * The main sheet splits gestures between itself and its content in handleDragTouch.
     */
    private void installInterceptTouchListener() {
        interceptableLayout.setOnTouchListener((view, event) -> handleDragTouch(view, event));
    }

    /**
     * The controls are made transparent before the panels are shown, and the content is set to
     * STATUS with its constraints cleared.
     */
    private void showOrderPanels() {
        orderControlView.setAlpha(0);
        orderContentView.setVisibility(View.VISIBLE);
        orderControlView.setVisibility(View.VISIBLE);
        bottomContainer.setVisibility(View.VISIBLE);
        collapseToStatusState();
    }

    /**
     * Returns the screen from the full-screen chat: controls back in the bottom container, drawer
     * and menu unlocked, the chat flag cleared, and STATUS set unless a resize animation is
     * running.
     */
    private void restoreMainPanels() {
        orderControlView.setAlpha(1);
        orderContentView.setAlpha(1);
        attachPanel(bottomContainer, orderControlView);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        orderControlView.setVisibility(View.VISIBLE);
        orderContentView.setVisibility(View.VISIBLE);
        menuEnabled = true;
        chatEnabled = false;
        if (!orderContentView.isCollapsing() && !orderContentView.isExpanding()) {
            orderContentView.setAnimatingContainerState(AnimatingState.STATUS);
        }
    }

    /**
     * The accelerate view goes into interceptableLayout in EXPANDED, and the window pans rather
     * than resizes for the keyboard while it is shown.
     */
    private void expandOrderPanel() {
        orderContentView.setAnimatingContainerState(AnimatingState.EXPANDED);
        attachPanel(interceptableLayout, accelerateView);
        setSoftInputPan();
    }

    private void refreshOrderState2() {
        OrderManager.getInstance().stopStateUpdates();
        OrderManager.getInstance().stopCrewLocationUpdates();
        OrderManager.getInstance().stopChatUpdates();
        boolean shouldAnimateToStatus = orderContentView.getAnimatingState() != AnimatingState.STATUS && orderContentView.getAnimatingState() != AnimatingState.MAXIMIZED && chatView.getDisplayState() != AccelerateOrderView.DisplayState.VISIBLE && !orderContentView.isCollapsing() && !orderContentView.isExpanding();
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
        if (previousOrderStateType != OrderStateType.IN_QUEUE && currentOrderStateType == OrderStateType.IN_QUEUE && orderContentView.getAnimatingState() == AnimatingState.COLLAPSED) {
            animateToSelection(createAnimationParams(null), () -> hideOrderContent());
        }
    }

    private void showCrewDeclinedDialog() {
        MessageDialog dialog = new MessageDialog();
        dialog.setTitle(getString(R.string.dialog_alert_title));
        dialog.setMessage(getString(R.string.order_state_crew_declined));
        dialog.setButtonText(getString(R.string.app_ok));
        dialog.showDialog(getSupportFragmentManager(), null, this);
    }

    /**
     * Pin index: 0 for departure, 1 when the arrival is the order's last point, 2 for an
     * intermediate stop. Example: with 3 points the last index is 2, so index 2 gives 1 and index
     * 1 gives 2.
     */
    private void updatePinPoint(AddressType pointType, OrderWorkCopy order) {
        if (order != null && pointType != null) {
            int pointIndex = order.getCurrentPointIndex();
            int totalPoints = order.getPointsCount() - 1;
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

    /**
     * Gives the content view the content area height once, after the next layout; it is called
     * from onStart, so each start adds a new one-shot listener.
     */
    private void setupScreenHeightListener() {
        final View contentView = findViewById(android.R.id.content);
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
     * Delays showing the pin and its confirm action until the drag animation ends.
     */
    private AnimationCallback.OnEnd createDelayedAction(Runnable action) {
        return () -> showConfirmButton(action);
    }

    private void expandOrderAnimated() {
        orderContentView.setAnimatingContainerState(AnimatingState.EXPANDED);
        applyConstraintsForMode();
    }

    /**
     * A null result shows an error and false does nothing. On true the status subscription is
     * cancelled before order updates are subscribed.
     */
    private void onCrewsCheckResult(Boolean available) throws Exception {
        if (available == null) {
            showCreateOrderError();
        } else if (available) {
            cancelStatusSubscription();
            toggleLocationTracking();
            subscribeToOrderUpdates();
            handleOrderState();
        }
    }

    /**
     * Runs when an order goes back to NEW: the selected crew is dropped, crews are observed again
     * and the order views hidden, yet kept shown for an active order. A crew that had been
     * assigned, was arriving or had arrived has declined, so the client is told.
     */
    private void onCrewsAnimationEnd() {
        clearCrewSelection();
        subscribeToCrews();
        resetOrderViews();
        // An order that is on keeps its panel and controls, and is followed on.
        if (OrderManager.getInstance().isOrderActive()) {
            orderContentView.setVisibility(View.VISIBLE);
            bottomContainer.setVisibility(View.VISIBLE);
        }
        if (accelerateView != null) {
            accelerateView.stopUpdating();
        }
        crewsRefreshPending = false;
        if (previousOrderStateType != null && (previousOrderStateType.equals(OrderStateType.CREW_AVAILABLE_AND_ASSIGNED)
                || previousOrderStateType.equals(OrderStateType.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)
                || previousOrderStateType.equals(OrderStateType.CREW_ARRIVED_TO_DEPARTURE_ADDRESS))) {
            showCrewDeclinedDialog();
        }
        if (orderControlView != null) {
            orderControlView.updateButtons(isCrewStateChanged());
        }
        if (mapView != null && areAllPanelsIdle()) {
            mapView.setBottomPadding(getBottomInsetHeight());
        }
        if (accelerateView != null && accelerateView.isListeningOrderState()) {
            accelerateView.setListenOrderStateUpdate(false);
            accelerateView.resetAcceleration();
            accelerateView.setCanAccelerate(true);
        }
        if (orderContentView != null) {
            orderContentView.refresh();
        }
        if (OrderManager.getInstance().hasPenalty()) {
            showPenaltyDialog();
        }
    }

    /**
     * A refill is offered when BillingManager allows it; both dialogs are not cancelable and each
     * of their exits finishes this screen. The refill path passes retryOrderAfterRefill to
     * FundsFillingActivity.
     */
    private void showInsufficientFundsDialog() {
        BaseDialog dialog;
        String tag;
        if (canRefillFunds()) {
            InsufficientFundsRefillDialog refillDialog = new InsufficientFundsRefillDialog();
            refillDialog.setCancelable(false);
            refillDialog.setListener(new InsufficientFundsRefillDialog.Listener() {
                @Override
                public void onRefillClick() {
                    SelectCrewActivity.this.cleanupBeforeExit();
                    OrderManager.getInstance().setPendingOrder(null);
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

    /**
     * Sizes the bottom container to the full screen height for a chat opened without animation.
     */
    private void resizeOrderContainer() {
        int screenHeight = ScreenUtils.getScreenHeight();
        ViewGroup.LayoutParams containerParams = bottomContainer.getLayoutParams();
        containerParams.height = screenHeight;
        bottomContainer.setLayoutParams(containerParams);
        bottomContainer.requestLayout();
        chatView.setCreatedOrder(OrderManager.getInstance().getCreatedOrder());
    }

    /**
     * True only when the created order's state is in Order.getFinalStates(); no created order
     * gives false.
     */
    private boolean isOrderInFinalState() {
        Order order = OrderManager.getInstance().getCreatedOrder();
        if (order != null) {
            return Order.getFinalStates().contains(order.getState());
        }
        return false;
    }

    /**
     * Sets the button's action once the hide animation ends.
     */
    private AnimationCallback.OnEnd createImmediateAction(Runnable action) {
        return () -> setConfirmClickAction(action);
    }

    private void hideOrderStatusView() {
        accelerateView.setVisibility(View.GONE);
    }

    private void expandInterceptedPanels() {
        orderContentView.setAnimatingContainerState(AnimatingState.EXPANDED);
        attachPanel(interceptableLayout, accelerateView);
        setSoftInputPan();
    }

    /**
     * Only when no panel is busy; a content that is not collapsed collapses first and the end
     * handling runs after it.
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
        MessageDialog dialog = new MessageDialog();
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
     * With checkOrderUnread false, an empty chat view count falls back to OrderManager's count;
     * true counts only the chat view. Zero when chat is not available.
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

    /**
     * For auto search on an existing order: closes an open chat, stops every stream, resets the
     * controls, leaves through finishOrder and then drops snackbars and order disposables.
     */
    private void resetOrderState() {
        stopHintAnimations();
        if (chatView.getDisplayState() == AccelerateOrderView.DisplayState.VISIBLE) {
            hideChat();
        }
        OrderManager.getInstance().stopCrewsUpdates();
        TrackingManager.getInstance().stop();
        OrderManager.getInstance().stopStateUpdates();
        OrderManager.getInstance().stopCrewLocationUpdates();
        OrderManager.getInstance().stopChatUpdates();
        orderControlView.reset();
        finishOrder();
        releaseSnackbars();
    }

    private void showCreateOrderError() {
        MessageDialog dialog = new MessageDialog();
        dialog.setTitle(getString(R.string.available_crews_status_create_order_error_title));
        dialog.setMessage(getString(R.string.available_crews_status_create_order_error_message));
        dialog.setButtonText(getString(R.string.app_ok));
        dialog.setOnButtonClickListener(this::exitToMain);
        dialog.showDialog(getSupportFragmentManager(), null, this);
    }

    /**
     * A 250 ms vibration, only on devices that have a vibrator.
     */
    private void vibrateShort() {
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(250);
        }
    }

    /**
     * True when no view is null, the content is in no resize, status or selection animation, and
     * none of the four overlay panels is visible; a null display state counts as not visible. The
     * map's bottom padding is set only while this holds.
     */
    private boolean areAllPanelsIdle() {
        return orderContentView != null && chatView != null && accelerateView != null && cancelPanel != null
                && !orderContentView.isExpanding()
                && !orderContentView.isCollapsing()
                && !orderContentView.isShowingStatus()
                && !orderContentView.isShowingSelection()
                && !orderContentView.isMaximizing()
                && !orderContentView.isMinimizing()
                && !orderContentView.isResizing()
                && (chatView.getDisplayState() == null || !chatView.getDisplayState().equals(AccelerateOrderView.DisplayState.VISIBLE))
                && (detailsPanel.getDisplayState() == null || !detailsPanel.getDisplayState().equals(AccelerateOrderView.DisplayState.VISIBLE))
                && (accelerateView.getDisplayState() == null || !accelerateView.getDisplayState().equals(AccelerateOrderView.DisplayState.VISIBLE))
                && (cancelPanel.getDisplayState() == null || !cancelPanel.getDisplayState().equals(AccelerateOrderView.DisplayState.VISIBLE));
    }

    /**
     * When no check is needed, the result is true at once.
     */
    private Single<Boolean> checkPaymentAvailability() {
        return OrderManager.getInstance().isPaymentCheckRequired() ? PaymentManager.getInstance().checkPaymentAvailable() : Single.just(true);
    }

    private void hideCrewsPanel() {
        touchArea.setVisibility(View.GONE);
    }

    /**
     * Shows the client's own location: stores it, hands it to the details panel and switches the
     * map to CHAT markers.
     */
    private void onLocationUpdated(Location location) {
        OrderManager.getInstance().setLastLocation(location);
        if (detailsPanel != null) {
            detailsPanel.setLocation(location);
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

    /**
     * Shows the hint text and resubscribes the order updates, for a restored order.
     */
    private void refreshHints() {
        showCrewsHints();
        subscribeToOrderUpdates();
    }

    private void showOrderDataError() {
        MessageDialog dialog = new MessageDialog();
        dialog.setTitle(getString(R.string.available_crews_status_create_order_error_title));
        dialog.setMessage(getString(R.string.available_crews_status_create_order_data_error_message));
        dialog.setButtonText(getString(R.string.app_ok));
        dialog.setOnButtonClickListener(this::exitToMain);
        dialog.showDialog(getSupportFragmentManager(), null, this);
    }

    /**
     * True when the created order exists but has no details yet.
     */
    private boolean isOrderMissingDetails() {
        Order order = OrderManager.getInstance().getCreatedOrder();
        return order != null && order.getDetails() == null;
    }

    /**
     * Fades the penalty notice out and cancels its timed hide; hintsShown stays set, so the notice
     * does not show again.
     */
    private void stopHintAnimations() {
        if (!hintsShown) return;

        ViewAnimations.fade(penaltyBackground, false, null);
        ViewAnimations.fade(penaltyHeader, false, null);
        ViewAnimations.fade(penaltyMessage, false, null);
        ViewAnimations.fade(penaltyAction, false, null);

        if (hintHandler != null && hintRunnable != null) {
            hintHandler.removeCallbacks(hintRunnable);
            hintHandler = null;
            hintRunnable = null;
        }
    }

    private void updateCrewsAnimation() {
        if (crewsChoice == CrewsChoice.AVAILABLE) {
            dragAnimator.animateToExpanded(createAnimationParams(null), () -> expandOrderAnimated());
        } else if (crewsChoice == CrewsChoice.UNAVAILABLE) {
            dragAnimator.animateToCollapsed(createAnimationParams(null), () -> collapseOrderAnimated());
        }
    }

    private void showOrderStatusView() {
        accelerateView.setVisibility(View.VISIBLE);
        accelerateView.setAlpha(1f);
    }

    private void showPaymentTypeChangedDialog() {
        // Kept in holdConfirmDialog and not cancelable. Only confirming triggers
        // requestPaymentCheck.
        holdConfirmDialog = new HoldConfirmDialog();
        holdConfirmDialog.setTitle(R.string.select_crew_status_view_payment_type_changed_title);
        holdConfirmDialog.setMessage(R.string.select_crew_status_view_hold_confirm_wait);
        holdConfirmDialog.setButtonText(R.string.select_crew_status_view_hold_confirm_wait_ok_button);
        holdConfirmDialog.setOnConfirmListener(() -> requestPaymentCheck());
        holdConfirmDialog.setCancelable(false);
        holdConfirmDialog.showDialog(getSupportFragmentManager(), null, this);
    }

    /**
     * Missing balance info counts as no refill.
     */
    private boolean canRefillFunds() {
        BalanceInfo billingInfo = BillingManager.getInstance().getBalanceInfo();
        return (billingInfo != null && billingInfo.isRefillAvailable());
    }

    /**
     * The menu button and the orders badge go while the chat is full screen.
     */
    private void hideMenuViews() {
        menuButton.setVisibility(View.GONE);
        badgeView.setVisibility(View.GONE);
    }

    /**
     * The chat is gone and the controls transparent while the content, controls and both
     * containers become visible.
     */
    private void showOrderControls() {
        chatView.setVisibility(View.GONE);
        orderControlView.setAlpha(0);
        orderContentView.setVisibility(View.VISIBLE);
        orderControlView.setVisibility(View.VISIBLE);
        bottomContainer.setVisibility(View.VISIBLE);
        interceptableLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The camera follows the location only while OrderManager tracks a crew.
     */
    private void updateDriverLocation(Location location) {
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
        ignoreTouchSecondary = false;
        touchableMapLayer.setMapUserInteractionEnabled(true);
        crewsView.setSelectionMode(false);
    }

    /** Завершаем поездку и переходим на финишный экран */
    private void onTripCompleted() {
        stopHintAnimations();

        // Order, trip, crew and route state are cleared before FinishOrderActivity starts, and the
        // content's state is set to null.
        OrderManager.getInstance().clearOrderState();
        TripTracker.getInstance().reset();
        OrderManager.getInstance().clearCrewState();
        OrderManager.getInstance().clearRouteState();
        OrderManager.getInstance().clearTripState();
        cancelStatusSubscription();

        if (orderContentView != null) {
            orderContentView.setOrderState(null);
        }

        FinishOrderActivity.start(this);
        resetOrderViews();
        finish();
    }

    /** Отображаем снэкбар об изменении типа оплаты. */
    private void showPaymentTypeChangedSnackbar() {
        dismissPendingDialog();

        errorSnackbar = Snackbar.make(rootContainer, R.string.select_crew_status_view_payment_type_changed_msg, Snackbar.LENGTH_INDEFINITE);
        errorSnackbar.setAction(R.string.app_error_dialog_btn, v -> onPaymentTypeChangedActionClick(v));
        View errorSnackbarView = errorSnackbar.getView();
        TextView errorTextView = errorSnackbarView.findViewById(R.id.snackbar_text);
        // Up to seven lines, so a long message is not cut short.
        errorTextView.setMaxLines(7);
        errorSnackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.hold_fail_snack_bar_background_color));
        errorTextView.setTextColor(ContextCompat.getColor(this, R.color.white));
        errorSnackbar.setActionTextColor(ContextCompat.getColor(this, R.color.white));

        // The cast needs FrameLayout params on the snackbar view; top gravity moves the snackbar
        // to the top of the root container.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) errorSnackbarView.getLayoutParams();
        layoutParams.gravity = Gravity.TOP;
        errorSnackbarView.setLayoutParams(layoutParams);

        errorSnackbar.show();
        vibrateShort();
    }

    /** Выполняем действие для состояния заказа; если видна панель ускорения, передаём действие ей. */
    private void dispatchPendingAction(OrdersHistoryActivity.Callback nextAction) {
        // A pending penalty is shown first, whichever way the action then runs.
        if (OrderManager.getInstance().isPenaltyPending()) {
            showPenaltyDialog();
        }

        if (accelerateView == null
            || accelerateView.getDisplayState() != AccelerateOrderView.DisplayState.VISIBLE) {
            if (nextAction != null) {
                nextAction.execute();
            }
        } else {
            onHistoryEntry(nextAction);
        }
    }

    /**
     * Hides every container and shows the dim background in their place.
     */
    private void hideAllContainers() {
        bottomContainer.setVisibility(View.GONE);
        interceptableLayout.setVisibility(View.GONE);
        mapContainer.setVisibility(View.GONE);
        draggableContainer.setVisibility(View.GONE);
        touchArea.setVisibility(View.VISIBLE);
    }

    /**
     * SELECTION only for a new order with crew selection on; a restored order always starts in
     * STATUS.
     */
    private void updateOrderContentState() {
        if (OrderManager.getInstance().isCrewSelectionEnabled() &&
            orderMode != OrderMode.RESTORING_EXISTING_ORDER) {
            orderContentView.setAnimatingContainerState(AnimatingState.SELECTION);
        } else {
            orderContentView.setAnimatingContainerState(AnimatingState.STATUS);
        }
        applyConstraintsForMode();
    }

    /**
     * Alpha is reset to 1 so the next show does not start transparent.
     */
    private void hideOrderViews() {
        orderContentView.setVisibility(View.GONE);
        bottomContainer.setVisibility(View.GONE);
        orderControlView.setAlpha(1.0f);
        orderContentView.setAlpha(1.0f);
    }

    /**
     * Opens the chat when it was asked for or has unread messages, the order allows chat, the chat
     * is closed and the created order is in a final state; the pending message is cleared first.
     * Otherwise an open chat is closed.
     */
    private void updateChatVisibility() {
        if ((chatEnabled || ChatManager.getInstance().hasUnreadMessages())
                && OrderManager.getInstance().isChatAvailable()
                && chatView != null &&
                chatView.getDisplayState() != AccelerateOrderView.DisplayState.VISIBLE
                && isOrderInFinalState()) {
            ChatManager.getInstance().setPendingMessage(null);
            openChat();
        } else if (chatView != null &&
                chatView.getDisplayState() == AccelerateOrderView.DisplayState.VISIBLE) {
            closeChatView();
        }
    }

    /** Проверка изменения статуса оплаты. */
    private void checkPaymentStatusChanged() {
        OrderManager orderManager = OrderManager.getInstance();

        Order order = orderManager.getCurrentOrder();
        if (order != null && order.getPayment() != null) {
            // The payment options are used without a null check, so PaymentManager must have them
            // once an order has a payment.
            PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();

            // Three cases in order: a changed payment type shows its snackbar once, a needed
            // confirmation shows the dialog once, a successful hold shows a snackbar once per
            // order through OrderManager. An order already confirmed or failed gets none of them.
            if (!isCrewsUpdating && options.isPaymentTypeChanged()) {
                if (!isPaymentTypeChangeShown
                    && !order.isPaymentConfirmed()
                    && !order.isPaymentFailed()) {
                    isPaymentTypeChangeShown = true;
                    showPaymentTypeChangedSnackbar();
                }
            } else if (options.needsPaymentConfirmation()) {
                if (!isPaymentConfirmationShown
                    && !order.isPaymentConfirmed()
                    && !order.isPaymentFailed()) {
                    // Latches like isPaymentTypeChangeShown, so the confirmation dialog is shown
                    // at most once per instance.
                    isPaymentConfirmationShown = true;
                    showPaymentTypeChangedDialog();
                }
            } else if (!isCrewsUpdating && options.isHoldSuccessful()) {
                if (!order.isPaymentConfirmed() && !orderManager.isHoldNotified()) {
                    orderManager.setHoldNotified();
                    showHoldSuccessSnackbar();
                }
            }
        }
    }

    private void clearPaymentCache() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            PaymentManager.getInstance().resetPaymentStatus(order.getId());
            PaymentManager.getInstance().resetHoldStatus(order.getId());
            PaymentManager.getInstance().resetAuthStatus(order.getId());
        }
    }

    /**
     * Built in code; the activity listens for a completed acceleration.
     */
    private void initAccelerationView() {
        accelerateView = new AccelerateOrderView(this);
        accelerateView.setAccelerationCompletedListener(this);
    }

    private void hideAccelerationView() {
        accelerateView.setVisibility(View.GONE);
    }

    /**
     * The info is not used; a loading cost is ended and the cost shown.
     */
    private void finishPreliminaryCalculation(OrderPreliminaryInfo orderPreliminaryInfo) throws Exception {
        if (orderContentView != null && orderContentView.isCostLoading()) {
            orderContentView.setCostLoading(false);
            orderContentView.showPreliminaryCost();
        }
        // The penalty the server reports with the cost is told of on a new order too.
        if (OrderManager.getInstance().isPenaltyPending()) {
            showPenaltyDialog();
        }
    }

    /**
     * The cancel panel goes into the content layout and the content's saved state comes back.
     */
    private void expandOrderContent() {
        orderContentView.setAnimatingContainerState(AnimatingState.EXPANDED);
        attachToContainer(interceptableLayout, cancelPanel);
        restoreSavedState();
    }

    /**
     * Отображаем снэкбар об успешном холдировании.
     */
    private void showHoldSuccessSnackbar() {
        dismissPendingDialog();

        infoSnackbar = Snackbar.make(rootContainer, R.string.success_hold_dialog_msg, Snackbar.LENGTH_LONG);
        infoSnackbar.setAction(R.string.app_error_dialog_btn, v -> onHoldSuccessActionClick(v));
        View errorSnackbarView = infoSnackbar.getView();
        TextView errorTextView = errorSnackbarView.findViewById(R.id.snackbar_text);
        errorTextView.setMaxLines(7);

        errorSnackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.hold_success_snack_bar_background_color));

        errorTextView.setTextColor(ContextCompat.getColor(this, R.color.white));
        infoSnackbar.setActionTextColor(ContextCompat.getColor(this, R.color.white));

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) errorSnackbarView.getLayoutParams();
        layoutParams.gravity = Gravity.TOP;
        errorSnackbarView.setLayoutParams(layoutParams);
        infoSnackbar.show();
    }

    /**
     * Flips tracking: stops it when running, starts it otherwise.
     */
    private void toggleLocationTracking() {
        if (LocationManager.getInstance().isTracking()) {
            LocationManager.getInstance().stopTracking();
        } else {
            LocationManager.getInstance().startTracking();
        }
    }

    /**
     * A restored order wins; with crew choice on, a known location picks a new order, else a
     * pending auto search is consumed; with crew choice off only a pending auto search picks a
     * mode. When nothing matches, the intent's value stays, and null sends onCreate to the launch
     * type dialog.
     */
    private void resolveOrderMode() {
        OrderManager orderManager = OrderManager.getInstance();
        LocationManager locationManager = LocationManager.getInstance();
        // The mode chosen in the launch type dialog, if any, is the previous value kept below.
        orderMode = (OrderMode) getIntent().getSerializableExtra("order_mode");

        if (orderManager.isRestoringOrder()) {
            orderMode = OrderMode.RESTORING_EXISTING_ORDER;
        } else if (orderManager.getOrderSettings().isCrewChoiceEnabled()) {
            if (locationManager.isEnabled() && locationManager.hasLocation()) {
                orderMode = OrderMode.CREATING_NEW_ORDER;
            } else if (orderManager.isAutoSearchPending()) {
                orderManager.setAutoSearchPending(false);
                orderMode = OrderMode.CREATING_AUTO_SEARCH_ORDER;
            }
        } else if (orderManager.isAutoSearchPending()) {
            orderManager.setAutoSearchPending(false);
            orderMode = OrderMode.CREATING_AUTO_SEARCH_ORDER;
        }
    }

    private void scheduleStateUpdate() {
        dragAnimator.animate(createAnimationParams(null), this::updateOrderContentState);
    }

    private void refreshOrderState(OrderManager orderManager) {
        orderControlView.refreshControls();
        orderContentView.getItemHeightForState();
        Order currentOrder = orderManager.getCurrentOrder();

        if (orderManager.isOrderCreated()
                && currentOrder != null
                && orderManager.isOrderTracked(String.valueOf(currentOrder.getId()))) {
            requestOrderState();
            saveOrderId();
        } else {
            showAvailableCrewsSelection();
        }

        isCrewsPanelAllowed = true;
    }

    /**
     * Отображаем заглушку
     */
    private void showPlaceholderView() {
        touchArea.setAlpha(0.0f);
        touchArea.setVisibility(View.VISIBLE);
    }

    /**
     * Отображаем предупреждение об отмене поездки.
     */
    private void showOrderCancelledWarning() {
        MessageDialog dialog = new MessageDialog();
        dialog.setTitle(getString(R.string.finish_order_cancelled_warning_title));
        Order order = OrderManager.getInstance().getCurrentOrder();
        // An empty or missing cancel message falls back to the generic text.
        String message = order != null ? order.getCancelMessage() : "";
        dialog.setMessage(TextUtils.isEmpty(message) ? getString(R.string.finish_order_cancelled_warning_msg) : message);
        dialog.setNeutralButtonText(getString(R.string.app_ok));
        dialog.setNeutralButtonListener(this::onCancelConfirmed);
        dialog.showSafely(getSupportFragmentManager(), null, this);
    }

    /**
     * Only the hold confirm dialog is dismissed, and only while it is shown.
     */
    private void dismissPendingDialog() {
        if (holdConfirmDialog != null && holdConfirmDialog.isShown()) {
            holdConfirmDialog.dismiss();
        }
    }

    private void initAnimators() {
        // Контроллер анимаций получает корневой контейнер после первой раскладки
        rootContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself, so the root is attached to the controller once.
                rootContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                animatorController.attachRoot(rootContainer);
            }
        });
        // Assigned after the listener is registered; the listener runs only at the next layout, by
        // which time the controller exists.
        animatorController = new ComplexAnimatorController();
        animationQueueDispatcher = new AnimationQueuePlayer();
        dragAnimator = new PanelDragAnimator();
    }

    /**
     * Скрываем заглушку
     */
    private void hidePlaceholderView() {
        touchArea.setVisibility(View.GONE);
    }

    /**
     * Reports the error and ends the content's cost loading state.
     */
    private void handleCalculationError(Throwable throwable) throws Exception {
        ErrorLogger.getInstance().report(throwable);

        if (orderContentView != null) {
            orderContentView.setCostLoading(false);
        }
    }

    /**
     * Acts only when auth is required: the amount type asks for an amount in a non-cancelable
     * dialog, and web_form with a URL opens PaymentAuthActivity. A null info, a missing type or
     * any other type does nothing.
     */
    private void handlePaymentAuth(CardAuthInfo authInfo) {
        if (authInfo == null) {
            return;
        }

        String type = authInfo.getAuthType();
        if (type == null || TextUtils.isEmpty(type)) {
            return;
        }

        if (authInfo.isAuthRequired()) {
            if (type.equals("amount")) {
                CardAuthDialog dialog = new CardAuthDialog();
                dialog.setListener(this);
                dialog.setCancelable(false);
                dialog.showSafely(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG", this);
            } else if (type.equals("web_form")
                    && authInfo.getAuthUrl() != null && !TextUtils.isEmpty(authInfo.getAuthUrl())) {
                PaymentManager.getInstance().setAuthUrl(authInfo.getAuthUrl());
                PaymentAuthActivity.start(this);
            }
        }
    }

    /**
     * The amount goes to the server; when it is refused the client is told so and asked again.
     */
    @Override
    public void onCardAuthAmountEntered(String amount) {
        disposables.add(PaymentManager.getInstance().confirmCardAuth(amount)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {}, error -> {
                    Toast.makeText(this, R.string.card_auth_refused, Toast.LENGTH_SHORT).show();
                    // The auth info is read again, so the dialog comes back while auth is still
                    // required.
                    handlePaymentAuth(PaymentManager.getInstance().getCardAuthInfo());
                }));
    }

    /**
     * A positive cost asks to confirm crew availability; zero or below shows the pre-order dialog,
     * which both branches of the selection check lead to.
     */
    private void onCostCalculated(double cost) {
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

    /**
     * Dismisses the hold dialog and both snackbars, and disposes the order disposables.
     */
    private void releaseSnackbars() {
        dismissPendingDialog();

        if (!orderDisposables.isDisposed()) {
            orderDisposables.dispose();
        }

        if (infoSnackbar != null) {
            infoSnackbar.dismiss();
        }

        if (errorSnackbar != null) {
            errorSnackbar.dismiss();
        }
    }

    /**
     * Built in code and set to STATE work mode.
     */
    private void initChatView() {
        chatView = new ChatView(this);
        chatView.setWorkMode(ChatView.WorkMode.STATE);
        chatView.setListener(this);
    }

    private void showChatView() {
        // Marks the chat visible and gives it the crew before refreshing it.
        if (chatView != null) {
            chatView.setVisibility(View.VISIBLE);
            chatView.setDisplayState(AccelerateOrderView.DisplayState.VISIBLE);
            chatView.setCrewInfo(OrderManager.getInstance().getCrewInfo());
            chatView.refresh();
            // The open chat's messages count as read.
            Order order = OrderManager.getInstance().getCurrentOrder();
            OrderManager.getInstance().setActiveChat(order != null ? order.getChatId() : null);
        }
    }

    private void scheduleOrderRefresh() {
        OrderManager orderManager = OrderManager.getInstance();
        refreshHandler = new Handler();
        refreshRunnable = () -> refreshOrderState(orderManager);
        refreshHandler.postDelayed(refreshRunnable, 2000);
    }

    /**
     * Chat send failures land here: reported, shown in a toast and passed to PaymentManager with
     * the order id, or 0 when there is no order.
     */
    private void handlePaymentFailure(Throwable throwable) {
        ErrorLogger.getInstance().report(throwable);
        Toast.makeText(this, R.string.activity_finish_order_payment_error, Toast.LENGTH_LONG).show();
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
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

    /**
     * Hides the handle and plays the accelerate collapse; during it the order panels come back and
     * the chat leaves the bottom container.
     */
    private void animateCollapseTransition(DragState params, AnimationCallback.OnEnd listener) {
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

        animationQueueDispatcher.play(collapseQueue, hideHandleQueue, listener);
    }

    /**
     * The button's click closes the screen as back does; its image is the tinted pointer.
     */
    private void initLocationButton() {
        currentLocationButton.findViewById(R.id.current_location_button_clickable).setOnClickListener(v -> onBackClick(v));
        Drawable backImageDr = BitmapUtils.getTintedDrawable(R.drawable.icon_pointer_active, R.color.map_buttons_color);
        ((ImageView) findViewById(R.id.current_location_button_image)).setImageDrawable(backImageDr);
    }

    /**
     * The content goes to STATUS before the caller's listener runs.
     */
    private void onAnimationFinished(AnimationCallback.OnEnd listener) {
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
    private void showMap() {
        if (mapView != null) {
            mapView.setMapVisible(true);
        }
    }

    /**
     * Обрабатываем полученные данные о статусе заказа.
     */
    private void handleOrderState() {
        if (isCrewListUpdating) {
            return;
        }

        // Payment status is checked before the crew state is dispatched, on every update,
        // including when currentOrderStateType is null.
        checkPaymentStatusChanged();

        // Each listed state goes to its handler; states not listed here, such as the availability
        // checks, do nothing.
        if (currentOrderStateType != null) {
            if (currentOrderStateType.equals(OrderStateType.ORDER_STATE_WAITING_HOLD)) {
                updateOrderControls();
            } else if (currentOrderStateType.equals(OrderStateType.AUTO_SEARCH)) {
                refreshAcceptedOrder();
            } else if (currentOrderStateType.equals(OrderStateType.AUTO_SEARCH_FOR_EXISTING_ORDER)) {
                resetOrderState();
            } else if (currentOrderStateType.equals(OrderStateType.NEW)) {
                OrderManager.getInstance().setPendingCrew(null);
                finishCrewsAnimation();
            } else if (currentOrderStateType.equals(OrderStateType.AUTO_SEARCH_CANCELED)) {
                onOrderFailed();
            } else if (currentOrderStateType.equals(OrderStateType.CHECKING_CREW_AVAILABILITY_CANCELED)) {
                onOrderReleased();
            } else if (currentOrderStateType.equals(OrderStateType.CREW_UNAVAILABLE)) {
                restoreCrewState();
            } else if (currentOrderStateType.equals(OrderStateType.CREW_AVAILABLE)) {
                onCrewAvailable();
            } else if (currentOrderStateType.equals(OrderStateType.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)) {
                // States of an assigned crew go through dispatchPendingAction, which hands over to
                // the accelerate view's collapse when it is open.
                dispatchPendingAction(this::updateUi);
            } else if (currentOrderStateType.equals(OrderStateType.MOVING_TO_SOURCE_ADDRESS)) {
                dispatchPendingAction(this::showDefaultOrderState);
            } else if (currentOrderStateType.equals(OrderStateType.CREW_AVAILABLE_AND_ASSIGNED)) {
                dispatchPendingAction(this::onCrewAssigned);
            } else if (currentOrderStateType.equals(OrderStateType.CREW_ARRIVED_TO_DEPARTURE_ADDRESS)) {
                dispatchPendingAction(this::onOrderStateReset);
            } else if (currentOrderStateType.equals(OrderStateType.CREW_IS_ON_THE_WAY)) {
                dispatchPendingAction(this::showCrewAvailable);
            } else if (currentOrderStateType.equals(OrderStateType.ORDER_CALCULATION_COMPLETED)) {
                onOrderCompleted();
            } else if (currentOrderStateType.equals(OrderStateType.PAY_TYPE_DEFINED)) {
                onPayTypeDefined();
            } else if (currentOrderStateType.equals(OrderStateType.TRIP_COMPLETED)) {
                onTripCompleted();
            } else if (currentOrderStateType.equals(OrderStateType.ORDER_ABORTED)) {
                onOrderAborted();
            } else if (currentOrderStateType.equals(OrderStateType.ORDER_CANCELED)) {
                onOrderCancelled();
            } else if (currentOrderStateType.equals(OrderStateType.RESTORE_EXISTING_ORDER)) {
                refreshHints();
            } else if (currentOrderStateType.equals(OrderStateType.IN_QUEUE)) {
                onOrderInQueue();
            }
        }
    }

    /**
     * Показываем диалог с уведомлением о доступности экипажей для заказа.
     */
    private void showCrewAvailabilityDialog(OrderStateType state) {
        if (crewAvailabilityDialog == null) {
            crewAvailabilityDialog = new CrewAvailabilityDialog();
        }
        // The listener is set on every call, so onConfirm uses the state passed this time.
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

        crewAvailabilityDialog.setMessage(CrewSelectionManager.getInstance().getCrewsMessage());

        // Shown only when not already up or added, and each show logs the penalty dialog event.
        if (!crewAvailabilityDialog.isShown()
            && !crewAvailabilityDialog.isAdded()) {
            crewAvailabilityDialog.showSafely(getSupportFragmentManager(), null, this);
            sendPenaltyDialogEvent();
        }
    }

    private void animateCollapseBottomBlock(DragState params, AnimationCallback.OnEnd callback) {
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
        detailsPanel = new DetailsPanel(this);
        detailsPanel.setListener(this);
        // Its rows stand at the bottom of the full-screen container, the map shows above them.
        detailsPanel.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private void hideLoadingView() {
        touchArea.setVisibility(View.GONE);
    }

    /**
     * Logs the last acceleration value as on_accelerate.
     */
    private void reportAcceleration() {
        Bundle params = new Bundle();
        params.putDouble("value", accelerateView.getLastAccelerationValue());
        AnalyticsManager.getInstance().logEvent("on_accelerate", params);
    }

    private void hideTransparentBackground() {
        touchArea.setVisibility(View.GONE);
    }

    private void hideOrderViews2() {
        orderContentView.setVisibility(View.GONE);
        orderControlView.setVisibility(View.GONE);
        interceptableLayout.setVisibility(View.GONE);
        orderControlView.setAlpha(1f);
        orderContentView.setAlpha(1f);
        chatView.setDisplayState(AccelerateOrderView.DisplayState.VISIBLE);
    }

    /**
     * With an order: allowed only while crews are neither loading nor updating and the crew has no
     * phone. Without an order: also not while a search runs.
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
     * The dialog and its confirm action are made once, so later calls reuse the state captured the
     * first time: a first call with AUTO_SEARCH_CANCELED keeps applying that state even when a
     * later call passes ORDER_CANCELED.
     */
    private void showPreOrderDialog(OrderStateType animatingOrderState) {
        if (preOrderDialog == null) {
            preOrderDialog = new PreOrderDialog();
            preOrderDialog.setOnConfirmListener(() -> onPreOrderSelected(animatingOrderState));
        }
        if (!preOrderDialog.isShowing() && !preOrderDialog.isAdded()) {
            preOrderDialog.show(
                    this.getSupportFragmentManager(), null, this);
        }
    }

    /**
     * Only one crews subscription is kept while crewsListSubscription is set.
     */
    private void subscribeToCrews() {
        if (this.crewsListSubscription != null) {
            return;
        }
        Order order = OrderManager.getInstance().getCurrentOrder();
        CrewsManager crewsManager = CrewsManager.getInstance();
        Flowable<? extends List<?>> crewsSource = null;
        // With the orders list off, or no current order, crews are observed only while not yet
        // loaded; otherwise the current order's crews are observed. With no source nothing is
        // subscribed and the field stays null, so a later call tries again.
        if (!crewsManager.isOrdersListEnabled() || isNewOrderPending()) {
            if (!crewsManager.isLoaded()) {
                crewsSource = crewsManager.observeCrews();
            }
        } else if (order == null) {
            crewsSource = crewsManager.observeCrews();
        } else {
            crewsSource = crewsManager.observeOrderCrews();
        }
        if (crewsSource != null) {
            crewsListSubscription = crewsSource
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(orders -> {
                        onOrdersLoaded(orders);
                    }, throwable -> {
                        ErrorLogger.getInstance().report(throwable);
                    });
            disposables.add(crewsListSubscription);
        }
    }

    /**
     * The panel reports both its close and its cancel to this activity.
     */
    private void initBottomPanel() {
        this.cancelPanel = new CancelOrderPanel(this);

        this.cancelPanel.setViewCloseListener(this);
        this.cancelPanel.setListener(this);
    }

    /**
     * The text a deep link yields becomes the content's info line.
     */
    private void setOrderTextValue(String text) throws Exception {
        if (orderContentView != null) {
            orderContentView.setInfoText(text);
        }
    }

    /**
     * Every cancel error shows the unable-to-cancel dialog and is reported; true tells the caller
     * it was handled.
     */
    private boolean handleError(Throwable throwable) {
        showUnableToCancelDialog();
        ErrorLogger.getInstance().report(throwable);
        return true;
    }

    private void logAutoSearchOpen() {
        AnalyticsManager.getInstance().logEvent("on_auto_search_open", new Bundle());
    }

    private void updatePinState() {
        pinView.refresh();
    }

    /**
     * Shown only while isInitialized is false, once per instance through hintsShown, and once per
     * OrderManager session through isPenaltyShown.
     */
    private void showPenaltyDialog() {
        if (!isInitialized && !hintsShown) {
            if (!OrderManager.getInstance().isPenaltyShown()) {
                penaltyHeader.setText(R.string.dialog_alert_title);
                penaltyMessage.setText(R.string.penalty_snackbar_msg);
                penaltyAction.setText(R.string.app_error_dialog_btn);
                penaltyAction.setOnClickListener(this::onRetryClick);
                if (!hintsShown) {
                    hintsShown = true;
                    ViewAnimations.animateVisibility(penaltyBackground, true, null);
                    ViewAnimations.animateVisibility(penaltyHeader, true, null);
                    ViewAnimations.animateVisibility(penaltyMessage, true, null);
                    ViewAnimations.animateVisibility(penaltyAction, true, null);
                    OrderManager.getInstance().setPenaltyShown();
                    // the penalty notice is hidden again after ten seconds
                    hintHandler = new Handler();
                    hintHandler.postDelayed(
                            hintRunnable = this::stopHintAnimations, 10000);
                }
            }
        }
    }

    /**
     * While the content is resizing no content animation is queued; the accelerate collapse shows
     * the controls and hides the accelerate view.
     */
    private void animateAccelerateCollapse(DragState animationParams, AnimationCallback.OnEnd action) {
        Queue<AnimationStep> subAnimations = orderContentView.isExpanding()
                || orderContentView.isCollapsing() ?
                animatorController.emptyAnimations() :
                animatorController.createContentAnimations(animationParams, false,
                        this::hideOrderContentAndDetails);
        Queue<AnimationStep> glueAnimations = animatorController.createAnimations(
                animationParams,
                ComplexAnimatorController.Animation.ACCELERATE_COLLAPSE,
                this::showOrderControls,
                this::hideAccelerationView);
        animationQueueDispatcher.dispatch(glueAnimations, subAnimations, action);
    }

    /**
     * The new cost decides which dialog follows.
     */
    private void updateAmount(Double newCost) throws Exception {
        if (orderControlView != null) {
            orderControlView.hideProgress();
        }
        onCostCalculated(newCost);
    }

    /**
     * The factory picks the map; nothing else runs when it returns null. The padding is set at
     * once only when no panel is busy.
     */
    private void initMap() {
        mapView = new MapViewFactory()
                .create(this, this);
        if (mapView != null) {
            addViewToContainer(R.id.select_crew_activity_map_container, mapView);
            touchableMapLayer.setListener(this);
            touchableMapLayer.setMapUserInteractionEnabled(true);
            touchableMapLayer.setLongPressable(SettingsManager.getInstance().isMapLongPressEnabled());
            mapView.setShouldUseCoordinatesCorrection(true);
            if (areAllPanelsIdle()) {
                int bottomHeight = getBottomInsetHeight();
                bottomHeight = bottomHeight < 100 ? getPanelMaxHeight() : bottomHeight;
                mapView.setBottomPadding(bottomHeight);
            }
        }
    }

    /**
     * Leaves historyCallbackReference as a previous start set it.
     */
    public static void startWithListener(Context context, OrdersHistoryActivity.Callback listener) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        chatEnabled = false;
        pendingHistoryCallback = listener;
        context.startActivity(intent);
    }

    /**
     * Sets both callbacks and clears the chat flag before starting.
     */
    public static void startWithWeakListener(Context context, OrdersHistoryActivity.Callback listener, OrdersHistoryActivity.Callback orderListener) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        chatEnabled = false;
        pendingHistoryCallback = listener;
        historyCallbackReference = new WeakReference<>(orderListener);
        context.startActivity(intent);
    }

    /**
     * Only turns chat on. pendingHistoryCallback and the weak listener keep whatever earlier starts stored.
     */
    public static void startFlagged(Context context) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        chatEnabled = true;
        context.startActivity(intent);
    }

    /**
     * Restored: a crew gives ORDER_STATE, a pre-order PRE_ORDER, a "new" order AUTO_SEARCH, and
     * anything else leaves the placeholders unchanged. The new and auto-search modes read the
     * draft, which must be non-null there.
     */
    private void updatePlaceholders() {
        OrderManager manager = OrderManager.getInstance();
        OrderDraft draftOrder =
                manager.getDraftOrder();
        Order order =
                manager.getCurrentOrder();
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
                orderContentView.setPlaceholders(OrderContentView.PlaceHoldersType.LIST_CHOICE);
            }
        } else if (orderMode == OrderMode.CREATING_AUTO_SEARCH_ORDER) {
            if (draftOrder.isPreOrder()) {
                orderContentView.setPlaceholders(OrderContentView.PlaceHoldersType.PRE_ORDER);
            } else {
                orderContentView.setPlaceholders(OrderContentView.PlaceHoldersType.AUTO_SEARCH);
            }
        }
    }

    /**
     * Attaches the content to interceptableLayout and gives it the state for the mode; for any
     * mode outside the three, nothing is shown.
     */
    private void setupOrderContent() {
        orderContentView.setListener(this);
        orderContentView.init();
        updatePlaceholders();
        attachView(interceptableLayout, orderContentView);
        if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            prepareRestoringOrder();
            orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
        } else if (orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            prepareOrderViews();
            orderContentView.setOrderState(OrderState.ORDER_AUTO_SEARCH);
        } else if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            prepareOrderViews();
            orderContentView.setOrderState(OrderState.SELECTING_AVAILABLE_CREW);
            if (orderContentView.getAnimatingState().equals(AnimatingState.EXPANDED)) {
                touchArea.setVisibility(View.VISIBLE);
                touchArea.setAlpha(1f);
            }
            sendSelectCrewScreenOpenEvent();
        } else {
            return;
        }
        orderContentView.show();
    }

    /**
     * Stores each direction change in bottomSheetState.
     */
    private void initTouchInterceptor() {
        swipeDetector = new SwipeDirectionDetector(this) {
            @Override
            public void onStateChanged(SwipeDirectionDetector.Direction state) {
                SelectCrewActivity.this.bottomSheetState = state;
            }
        };
    }

    /**
     * Finds the views of activity_select_crew and builds the content, crews and control views that
     * later steps attach.
     */
    private void bindViews() {
        rootContainer = findViewById(R.id.select_crew_activity_root_view);
        draggableContainer = findViewById(R.id.draggable_container);
        mapContainer = findViewById(R.id.select_crew_activity_map_container);
        touchableMapLayer = findViewById(R.id.select_crew_activity_map_touchable_layer);
        interceptableLayout = findViewById(R.id.select_crew_activity_main_container);
        interceptableLayout.setInterceptable(true);
        bottomContainer = findViewById(R.id.select_crew_activity_bottom_container);
        checkCrewAvailability();
        pinView = findViewById(R.id.map_position_pin);
        currentLocationButton = findViewById(R.id.find_current_location_button);
        tabLayout = findViewById(R.id.indicator);
        badgeView = findViewById(R.id.orders_button);
        badgeCountText = findViewById(R.id.orders_count);
        touchArea = findViewById(R.id.transparent_black_background);
        actionButton = findViewById(R.id.universal_action_button);
        actionButton.setText(R.string.fragment_referral_code_checked_button);
        orderContentView = new OrderContentView(this);
        crewsView = new CrewsView(this);
        orderControlView = new OrderControlView(this);
        penaltyBackground = findViewById(R.id.penalty_background);
        penaltyHeader = findViewById(R.id.penalty_header);
        penaltyMessage = findViewById(R.id.penalty_msg);
        penaltyAction = findViewById(R.id.penalty_action);
    }

    /**
     * Stops the controls' progress and reports the error.
     */
    private void handleCrewError(Throwable throwable) throws Exception {
        if (orderControlView != null) {
            orderControlView.hideProgress();
        }

        ErrorLogger.getInstance().report(throwable);
    }

    /**
     * For NoPhoneException, the number dialled is getSelectedCrewPhone() if non-empty, otherwise
     * the dispatcher phone. If both are empty, a toast is shown instead. Every path reports the
     * throwable exactly once.
     */
    private void handleNoPhoneError(Throwable throwable) throws Exception {
        String phone;
        if (throwable instanceof NoPhoneException) {
            if (!TextUtils.isEmpty(getSelectedCrewPhone())) {
                phone = getSelectedCrewPhone();
            } else {
                if (TextUtils.isEmpty(ContactsManager.getInstance().getDispatcherPhone())) {
                    Toast.makeText(this, R.string.select_crew_no_phone_exits, Toast.LENGTH_SHORT).show();

                    ErrorLogger.getInstance().report(throwable);
                    return;
                } else {
                    phone = ContactsManager.getInstance().getDispatcherPhone();
                }
            }
            CallUtils.call(this, phone);
        }
        ErrorLogger.getInstance().report(throwable);
    }

    /**
     * The marker reset runs on every call, even when a live subscription makes it return. The
     * chain loads the order when needed, follows updates, runs onOrderUpdated on the main thread,
     * then loads preliminary info, keeps it only while no order is created and requests the
     * location.
     */
    private void subscribeToOrderUpdates() {
        if (mapView != null) {
            mapView.resetCrewMarkers();
        }
        if (orderUpdatesSubscription != null &&
                !orderUpdatesSubscription.isDisposed()) {
            return;
        }
        OrderManager manager = OrderManager.getInstance();
        LocationManager locationManager = LocationManager.getInstance();
        orderUpdatesSubscription = getOrderLoadObservable()
                .flatMap(orderId -> observeOrderUpdates(manager, orderId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onOrderUpdated)
                .flatMap(this::loadPreliminaryInfo)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .filter(this::shouldShowPreliminaryInfo)
                .map(info -> locationManager.requestLocation())
                .subscribe(order -> {
                }, this::onLoadError);
        disposables.add(orderUpdatesSubscription);
    }

    /**
     * After the error is shown, order updates are subscribed again so the order keeps being
     * followed.
     */
    private void handleOrderError(Throwable throwable) throws Exception {
        // Ends loading, shows the error on the accelerate view and in a dialog.
        orderContentView.setLoading(false);
        accelerateView.showError(throwable);
        orderContentView.setOrderUpdatedNow(true);
        showUpdateOrderError();
        subscribeToOrderUpdates();
    }

    private void initCrewSelection() {
        crewsView.setListener(this);
        // The crews list's tabs are the screen's tab row; a tap on one, the chosen one too, shows
        // the list by it.
        for (ListTab tab : ListTab.values()) {
            tabLayout.addTab(tabLayout.newTab().setText(tab.name).setTag(tab));
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                onListTabSelected((ListTab) tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                onTabSelected(tab);
            }
        });
        // The crews list sits in the bottom container only for a new order.
        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            addViewToContainer(R.id.select_crew_activity_bottom_container, crewsView);
        }
    }

    private void logCallEvent() {
        AnalyticsManager.getInstance().logEvent("on_call", new Bundle());
    }

    private void logCrewAssignedEvent() {
        AnalyticsManager.getInstance().logEvent("on_status_crew_assigned", new Bundle());
    }

    private void logCrewAtPlaceEvent() {
        AnalyticsManager.getInstance().logEvent("on_status_crew_at_place", new Bundle());
    }

    private void logCrewOnTheWayEvent() {
        AnalyticsManager.getInstance().logEvent("on_status_crew_on_the_way", new Bundle());
    }

    private void logDriverCallEvent() {
        AnalyticsManager.getInstance().logEvent("on_driver_call", new Bundle());
    }

    private void revealChatView() {
        chatView.setVisibility(View.VISIBLE);
        chatView.setAlpha(1f);
    }

    /**
     * The orders button opens the order list; its count view also gets the requirements
     * background.
     */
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

    /**
     * Not while the chat is open; timers and updates stop and the history callback runs before
     * leaving.
     */
    private void onOrdersClicked(View view) {
        if (chatView.getDisplayState() != AccelerateOrderView.DisplayState.VISIBLE) {
            prepareForExit();
            OrdersActivity.start(this);
            finish();
        }
    }

    private void scheduleOrderRefresh2() {
        scheduleOrdersHistoryUpdate(this::scheduleCrewsUpdate);
    }

    /**
     * Does nothing when already collapsed. Hides the action button and stops map gestures, which
     * later handlers turn back on, then collapses and sets STATUS before the caller's action.
     */
    private void collapseOrderPanel(AnimationCallback.OnEnd action) {
        if (orderContentView.getAnimatingState() != AnimatingState.COLLAPSED) {
            actionButton.setVisibility(View.GONE);
            touchableMapLayer.setMapUserInteractionEnabled(false);
            Queue<AnimationStep> subAnimations =
                    animatorController.createContentAnimations(createAnimationParams(null), false, this::hidePlaceholderView);
            Queue<AnimationStep> glueAnimations =
                    animatorController.createAnimations(createAnimationParams(null), ComplexAnimatorController.Animation.COLLAPSE);
            animationQueueDispatcher.dispatch(glueAnimations, subAnimations, () -> onAnimationFinished(action));
        }
    }

    /**
     * Sets and dispatches a state, then refreshes the controls.
     */
    private void applyOrderState(OrderStateType animatingState) {
        setCrewState(animatingState);
        handleOrderState();
        if (orderControlView != null) {
            orderControlView.refresh();
        }
    }

    /**
     * Ends a selection animation: map gestures on, ignoreTouch cleared, then the caller's
     * callback.
     */
    private void onSelectionRestored(AnimationCallback.OnEnd action) {
        orderContentView.resetSelection();
        orderContentView.setAnimatingContainerState(AnimatingState.SELECTION);
        if (OrderManager.getInstance().hasSelectedCrew()) {
            orderContentView.showSelectedCrew();
        } else {
            // With no selected crew, the list is shown with selection turned on, for a crew to be
            // chosen.
            crewsView.setSelectionEnabled(true);
            orderContentView.showCrewList();
            orderContentView.showControls();
        }
        ignoreTouch = false;
        touchableMapLayer.setMapUserInteractionEnabled(true);
        if (action != null) {
            action.onEnd();
        }
    }

    /**
     * Success forgets the pending order if asked, marks chat available and shows acceptance; a
     * changed route is redrawn once. An error shows the server's message and, on close, restores
     * the crew type the order had.
     */
    private void onOrderStateReceived(boolean resetPendingOrder, OrderManager manager, OrderInfo.StateResult result) throws Exception {
        int code = result.code;
        if (code == OrderInfo.RESULT_SUCCESS) {
            if (resetPendingOrder) {
                manager.setPendingOrder(null);
            }
            chatAvailable = true;
            crewStateSubscribed = true;
            accelerateView.showOrderAccepted();
            accelerateView.setListenOrderStateUpdate(true);
            orderContentView.onOrderAccepted();
            if (mapView != null && manager.isRouteChanged()) {
                manager.resetRouteChanged();
                mapView.updateRoute();
            }
        } else if (code == OrderInfo.RESULT_ERROR) {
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
        // Whatever the result code, the views are refreshed, order updates resubscribed and the
        // updated-now flag cleared.
        updateOrderViews();
        subscribeToOrderUpdates();
        orderContentView.setOrderUpdatedNow(false);
    }

    /**
     * Hidden at once, without animation, in the UPDATE_ORDER display type.
     */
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
        ViewAnimations.cancelAnimations(orderContentView.getTextInfoView());
        orderContentView.getTextInfoView().setVisibility(View.VISIBLE);
        orderContentView.getTextInfoView().setAlpha(1f);
    }

    private void cancelOrder(OrderControlView.CancelCallback callbacks) throws Exception {
        if (callbacks != null) {
            cancelStatusSubscription();

            CrewType crewType = CrewTypesManager.getInstance().getSelectedCrewType();
            if (crewType != null && crewType.isSpecialTransport()) {
                CrewTypesManager.getInstance().setNeedsReload(true);
            }

            if (orderContentView != null) {
                orderContentView.stopAnimations();
                orderContentView.setVisibility(View.INVISIBLE);
                orderContentView.clear();
            }

            if (orderControlView != null)
                orderControlView.setVisibility(View.INVISIBLE);

            callbacks.onCancel();

            // Must run before currentOrderState is cleared, because the event is only sent
            // while that state is non-empty.
            sendSelectCrewOrderCancelEvent();
            currentOrderState = null;
        }
    }

    /**
     * Only an intent with data is handled; the deep link's text goes to the info line.
     */
    private void parseIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        Uri data = intent.getData();
        if (data == null) {
            return;
        }

        Disposable deepLinkSubscription = OrderManager.getInstance()
                .handleDeepLink(data)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setOrderTextValue,
                        ErrorLogger.getInstance()::log);

        disposables.add(deepLinkSubscription);
    }

    private void notifyOrderMovingToDeparture() {
        AnalyticsManager.getInstance().logEvent("on_status_moving_to_source_address", new Bundle());
    }

    /**
     * The active orders stream feeds the badge and is resubscribed while errors are retryable.
     */
    private void subscribeToOrderEvents() {
        Disposable eventSubscription = OrderManager.getInstance().observeOrderStates()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(this::onRequestError)
                .subscribe(this::updateBadgeForOrders,
                        ErrorLogger.getInstance()::log);

        disposables.add(eventSubscription);
    }

    /**
     * Only the restoring and auto-search modes change the UI here; any other mode only sets the
     * listener. orderMode must not be null, since equals is called on it.
     */
    private void configureCrewStateUI() {
        orderControlView.setListener(this);

        if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            addViewToContainer(R.id.select_crew_activity_bottom_container, orderControlView);
            setCrewState(OrderStateType.RESTORE_EXISTING_ORDER);
            handleOrderState();
            updateChatVisibility();
        } else if (orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            addViewToContainer(R.id.select_crew_activity_bottom_container, orderControlView);
            setCrewState(OrderStateType.AUTO_SEARCH);
            handleOrderState();
            logAutoSearchOpen();
        }
    }

    private void scheduleAlphaAnimation() {
        runWhenIdle(() -> updateCrewsAnimation());
    }

    private void refreshOrderStatusView() throws Exception {
        orderControlView.refresh();
    }

    /**
     * The status state is set before ignoreTouch clears and the callback runs.
     */
    private void runOnCrewStatusAnimationEnd(AnimationCallback.OnEnd callback) {
        orderContentView.prepareStatusState();
        orderContentView.setAnimatingContainerState(AnimatingState.STATUS);
        orderContentView.showStatusState();

        ignoreTouch = false;

        if (callback != null) {
            callback.onEnd();
        }
    }

    private void resetMapState() {
        if (mapView != null) {
            mapView.setMapVisible(false);
        }
    }

    private void sendSelectCrewOrderCancelEvent() {
        if (currentOrderState == null || currentOrderState.isEmpty()) {
            return;
        }

        Bundle data = new Bundle();
        data.putString("order_state", currentOrderState);

        AnalyticsManager.getInstance().logEvent("on_order_cancel", data);
        AnalyticsManager.getInstance().resetOrderSession();
    }

    /**
     * Needs both the realtime setting and an available client. The subscription is built at most
     * once: while crewSubscription is non-null, later calls neither reconnect nor add a second
     * route to refreshOrdersList.
     */
    private void subscribeToRealtimeUpdates() {
        if (!SettingsManager.getInstance().isRealtimeEnabled()) {
            return;
        }

        RealtimeManager realtimeManager = RealtimeManager.getInstance();
        if (!realtimeManager.isAvailable()) {
            return;
        }

        if (crewSubscription == null) {
            crewSubscription = realtimeManager.getClient()
                    .connect()
                    .subscribeOn(Schedulers.io())
                    .andThen(realtimeManager.observeUpdates())
                    .retry(this::onRequestError)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::refreshOrdersList, ErrorLogger.getInstance()::log);
        }
    }

    /**
     * Skipped when online payment is off or there is no current order. The check is kept in
     * orderDisposables, apart from the other order subscriptions in disposables.
     */
    private void checkOnlinePayment() {
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (!paymentManager
                .getSettings()
                .isOnlinePaymentEnabled()) {
            return;
        }

        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return;
        }

        Disposable paymentSubscription = paymentManager
                .checkPayment(order, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentChecked,
                        this::onPaymentCheckError);

        orderDisposables.add(paymentSubscription);
    }

    private void schedulePostOrderCancel() {
        runWhenIdle(() -> scheduleStateUpdate());
    }

    /**
     * The caller's error callback runs first, then the status string is dropped.
     */
    private void finishOrderModeWithCancel(OrderControlView.ErrorCallback callback, Throwable error) throws Exception {
        if (callback != null) {
            callback.onError(error);
        }

        currentOrderState = null;
    }

    private void notifyEditOrderOpened() {
        AnalyticsManager.getInstance().logEvent("on_order_edit_open", new Bundle());
    }

    /**
     * Refreshes the order state once; on completion the controls' actions come back and the
     * checking state shows.
     */
    private void subscribeToOrderStatus() {
        Disposable crewStatusSubscription = OrderManager.getInstance().refreshOrderState()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showOrderCreatedNotification,
                        this::onOrderRequestError);

        disposables.add(crewStatusSubscription);
    }

    private void expandToFullScreenChat() {
        isChatChecked = true;
        replaceViewInLayout(bottomContainer, chatView);
        // Open from now on, so an order update within the 300 ms does not put the controls back.
        chatView.setDisplayState(AccelerateOrderView.DisplayState.VISIBLE);
        chatView.postDelayed(this::showChatView, 300L);
        bottomContainer.setClickable(false);
        bottomContainer.setFocusable(false);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        menuEnabled = false;
        orderContentView.setAnimatingContainerState(AnimatingState.MAXIMIZED);
        // The layout params are stored before being replaced with match_parent, so onChatClosed
        // can restore them.
        savedLayoutParams = bottomContainer.getLayoutParams();
        bottomContainer.setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void snapToBottomPanelState() {
        accelerateView.setVisibility(View.VISIBLE);
        accelerateView.setAlpha(1.0f);
    }

    private void unlockUserInteraction() throws Exception {
        mapView.setUserInteracted(false);
    }

    /**
     * Skipped when maximized. An already hidden content queues no hide tasks; otherwise the bottom
     * panel is shown and the content hidden as the chat expands, with the menu hidden at the start
     * and the chat revealed at the end.
     */
    private void animateChatToFullscreen(DragState dragState, AnimationCallback.OnEnd callback) {
        if (orderContentView.getAnimatingState() == AnimatingState.MAXIMIZED) {
            return;
        }

        Queue<AnimationStep> tasks;
        if (orderContentView.isContentHidden() || orderContentView.isContentHiding()) {
            tasks = animatorController.createEmptyTasks();
        } else {
            showBottomView();
            tasks = animatorController.createHideTasks(dragState, true, null);
        }

        Queue<AnimationStep> animationTasks = animatorController.createTasks(dragState,
                ComplexAnimatorController.Animation.CHAT_EXPAND,
                this::onChatExpandStarted,
                this::onChatExpandFinished);


        animationQueueDispatcher.start(animationTasks, tasks, callback);
    }

    private void notifyPenaltyDialogShown() {
        AnalyticsManager.getInstance().logEvent("on_penalty_dialog_show", new Bundle());
    }

    /**
     * Ten seconds after a crew call, the controls refresh once.
     */
    private void scheduleAutoRefresh() {
        Disposable autoRefreshSubscription = Completable.timer(10L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::refreshOrderStatusView);

        disposables.add(autoRefreshSubscription);
    }

    private boolean isOrderContentVisible() {
        return accelerateView != null && accelerateView.isOpened();
    }

    /**
     * The response is not used; the payment check is resubscribed until it succeeds.
     */
    private SingleSource<Boolean> createOrderCreatedObservable(OrderForCreatingResponse response) throws Exception {
        return checkPaymentAvailability()
                .retry()
                .subscribeOn(Schedulers.io());
    }

    private void refreshOrderAfterCancel() {
        orderControlView.resetCancelButton();
        updateOrderControls();
    }

    /**
     * True only when both states are set and differ, except that a move to NEW from awaiting
     * arrival, restore or crew arrived counts as no change. Example: IN_QUEUE to NEW gives true;
     * CREW_ARRIVED_TO_DEPARTURE_ADDRESS to NEW gives false.
     */
    private boolean hasStateChanged() {
        if (previousOrderStateType != null && currentOrderStateType != null) {
            if ((previousOrderStateType == OrderStateType.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS
                    || previousOrderStateType == OrderStateType.RESTORE_EXISTING_ORDER)
                    && currentOrderStateType == OrderStateType.NEW) {
                return false;
            }
        }

        if (previousOrderStateType != null && currentOrderStateType != null) {
            if (previousOrderStateType == OrderStateType.CREW_ARRIVED_TO_DEPARTURE_ADDRESS
                    && currentOrderStateType == OrderStateType.NEW) {
                return false;
            }
        }

        if (previousOrderStateType != null && currentOrderStateType != null && !previousOrderStateType.equals(currentOrderStateType)) {
            return true;
        }

        return false;
    }

    private void initializeAnalytics() {
        AnalyticsManager.getInstance().logScreenView(this, AnalyticsScreen.SELECT_CREW, getClass(), new Bundle());
    }

    private void relayTouchToChild(MotionEvent ev) {
        int childrenCount = interceptableLayout.getChildCount();

        if (ev == null
                || interceptableLayout == null
                || childrenCount <= 0) {
            return;
        }

        // the event goes to the first visible child only
        for (int i = 0; i < childrenCount; ++i) {
            View v = interceptableLayout.getChildAt(i);

            if (v != null && v.getVisibility() == View.VISIBLE) {
                v.dispatchTouchEvent(ev);
                return;
            }
        }
    }

    private boolean shouldShowOrdersEntry() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (currentOrderStateType == null) {
            return order != null && order.getCrewInfo() == null && order.getState() != null && order.getState().equals("new");
        } else {
            return currentOrderStateType.equals(OrderStateType.NEW)
                    && order != null
                    && order.getCrewInfo() == null
                    && order.getState() != null;
        }
    }

    private void resetOrderViews() {
        orderContentView.setVisibility(View.GONE);
        bottomContainer.setVisibility(View.GONE);

        orderControlView.setAlpha(1.0f);
        orderContentView.setAlpha(1.0f);
    }

    private void hideInfoSnackbar(View view) {
        infoSnackbar.dismiss();
    }

    private boolean canAutoSearch() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null && order.getCar() == null;
    }

    private void notifyOrderCrewSelectionOpen() {
        AnalyticsManager.getInstance().logEvent("on_crew_select_on_map", new Bundle());
    }

    private void relayTouchToMapView(MotionEvent ev) {
        if (ev == null || rootContainer == null) {
            return;
        }

        rootContainer.dispatchTouchEvent(ev);
    }

    /**
     * True when swiping down, the sheet is taller than its rest height, and the caller forces it
     * or the content cannot scroll up. The rest height is the item height with a selected crew,
     * else the info text height.
     */
    private boolean shouldResetScroll(boolean isCrewStateChanged) {
        int h = (OrderManager.getInstance().getSelectedCrew() != null)
                ? orderContentView.getItemHeight()
                : orderContentView.getInfoTextHeight();

        ViewGroup.LayoutParams lp = interceptableLayout.getLayoutParams();
        return (isCrewStateChanged || !ignoreTouchSecondary)
                && bottomSheetState == SwipeDirectionDetector.Direction.DOWN
                && lp.height > h;
    }

    private void handleCrewListResult(Boolean response) throws Exception {
        cancelInteractionTimeout();
        reregisterObserversState();
        isCrewListUpdating = false;
    }

    private void showOrderCancelError(Throwable error) {
        showOrderFailure();

        ErrorLogger.getInstance().log(error);
    }

    private boolean hasOrderState() {
        OrderStateInfo orderState = OrderManager.getInstance().getOrderStateInfo();
        return orderState != null
                && orderState.getStatus() != null;
    }

    private void notifySelectCrewScreenOpened() {
        AnalyticsManager.getInstance().logEvent("on_select_crew_screen_open", new Bundle());
    }

    /**
     * Puts the content and controls in auto search. With an order id the state is
     * AUTO_SEARCH_FOR_EXISTING_ORDER, which handleOrderState turns into the resetOrderState
     * teardown; without one it is AUTO_SEARCH, which creates the order.
     */
    private void showAutoSearchState() {
        if (orderContentView != null) {
            orderContentView.setOrderState(OrderState.ORDER_AUTO_SEARCH);
            orderContentView.showAutoSearch();
            orderContentView.update();
        }

        if (orderControlView != null) {
            replaceViewInContainer(R.id.select_crew_activity_bottom_container, orderControlView);
            Order order = OrderManager.getInstance().getCurrentOrder();
            long orderId = (order != null) ? order.getId() : 0L;
            setCrewState(orderId != 0L ? OrderStateType.AUTO_SEARCH_FOR_EXISTING_ORDER : OrderStateType.AUTO_SEARCH);
            handleOrderState();
        }

        if (mapView != null) {
            if (chatView.getDisplayState() == AccelerateOrderView.DisplayState.HIDDEN && !orderContentView.isExpanded()) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.RIPPLE_ANIMATION);
                touchableMapLayer.setMapUserInteractionEnabled(false);
                touchableMapLayer.setLongPressable(false);
                mapView.refresh();
            } else {
                // applied later, once the chat and the expanded content are gone
                markersDisplayingType = MarkersDisplayingType.RIPPLE_ANIMATION;
            }
        }

        // Cost recalculation starts only when an order exists.
        if (OrderManager.getInstance().getCurrentOrder() != null) {
            startAutoSearchUpdates();
        }
    }

    private boolean isTapGesture(float x, float y) {
        boolean isTap = false;

        // a touch that moved less than 30 px from its start point counts as a tap
        if (touchStartY != -1.0f && touchStartX != -1.0f) {
            float dy = Math.abs(touchStartY - y);
            float dx = Math.abs(touchStartX - x);
            if (dy < 30.0f && dx < 30.0f) {
                isTap = true;
            }
        }

        return isTap;
    }

    private void clearBottomSheetContainer() {
        bottomContainer.removeAllViews();
        bottomContainer.setVisibility(View.VISIBLE);
    }

    private void hideErrorSnackbar(View view) {
        errorSnackbar.dismiss();
    }

    private void resetMainContainerConstraints() {
        // rootLayout is the root view stored in initPanels; the top constraints of the main and
        // draggable containers are cleared.
        ConstraintLayout rootLayout = (ConstraintLayout) this.rootLayout;
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.clear(R.id.select_crew_activity_main_container, ConstraintSet.TOP);
        constraintSet.clear(R.id.draggable_container, ConstraintSet.TOP);
        constraintSet.applyTo(rootLayout);

        // rootContainer must have margin layout params, otherwise this cast throws
        // ClassCastException.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) rootContainer.getLayoutParams();
        layoutParams.topMargin = 0;
        rootContainer.setLayoutParams(layoutParams);

        rootContainer.requestLayout();
        interceptableLayout.requestLayout();
        bottomContainer.requestLayout();

        if (orderMode == OrderMode.RESTORING_EXISTING_ORDER) {
            if (orderContentView != null) {
                orderContentView.restoreLayout();
            }
        }
    }

    /**
     * Shows the checking state. With an order id the state is the existing-order check, and the
     * controls skip it once the order is already assigned, moving, arrived or queued; without an
     * id the new-order check shows.
     */
    private void showOrderProgressState() {
        if (crewSelected) {
            crewSelected = false;
        }

        if (orderContentView != null) {
            orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
            orderContentView.update();
        }

        if (orderControlView != null) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            long orderId = (order != null) ? order.getId() : 0L;
            if (orderId != 0) {
                setCrewState(OrderStateType.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);

                if (order.getState() != null && !order.getState().equals("crew_assigned")
                        && !order.getState().equals("moving_to_source_address") && !order.getState().equals("crew_at_place")
                        && !order.getState().equals("in_queue")) {

                    orderControlView.showCheckingAvailability(hasStateChanged());
                }

                if (OrderManager.getInstance().getOrderStateInfo() != null) {
                    OrderManager.getInstance().getOrderStateInfo().setNeedsUpdate(false);
                }
            } else {
                setCrewState(OrderStateType.CHECKING_CREW_AVAILABILITY);
                orderControlView.showCheckingAvailability(hasStateChanged());

                if (OrderManager.getInstance().getOrderStateInfo() != null) {
                    OrderManager.getInstance().getOrderStateInfo().setNeedsUpdate(false);
                }
            }

            showDepartureAddressWithCrews();

            replaceViewInContainer(R.id.select_crew_activity_bottom_container, orderControlView);
        }

        //update map UI
        if (mapView != null) {
            mapView.refresh();
        }
    }

    /**
     * True when the current order carries crew info.
     */
    private boolean hasOrderErrors() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null && order.getCrewInfo() != null;
    }

    private void handleAutoSearchStatus(Throwable error) throws Exception {
        showOrderAcceptedMessage();
        updateActionButtonState();

        ErrorLogger.getInstance().log(error);

        isCrewListUpdating = false;
    }

    private void startNavigationForOrderEdit() {
        orderControlView.resetEditButton();
        updateOrderControls();
    }

    /**
     * Starts tracking the current order by id; ids of 0 or below are skipped.
     */
    private void updateOrderStatusForEdit() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            long orderId = order.getId();
            if (orderId > 0) {
                OrderManager.getInstance().trackOrder(String.valueOf(orderId));
            }
        }
    }

    /**
     * Sets isCrewListUpdating, which handleCrewListResult and handleAutoSearchStatus clear. Crew
     * selection is logged once per selection, since crewSelected is reset right after.
     */
    private void updateOrderState() {
        isCrewListUpdating = true;
        if (crewSelected) {
            AnalyticsManager.getInstance().logCrewSelected();
            notifyOrderCrewSelectionOpen();
            crewSelected = false;
        }

        if (orderContentView != null) {
            orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
            orderContentView.update();
        }

        if (orderControlView != null) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            long orderId = (order != null) ? order.getId() : 0;
            if (orderId != 0) {
                setCrewState(OrderStateType.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);

                if (order.getState() != null && !order.getState().equals("crew_assigned")
                        && !order.getState().equals("moving_to_source_address") && !order.getState().equals("crew_at_place")
                        && !order.getState().equals("in_queue")) {

                    orderControlView.showCheckingAvailability(hasStateChanged());
                }

                if (OrderManager.getInstance().getOrderStateInfo() != null) {
                    OrderManager.getInstance().getOrderStateInfo().setNeedsUpdate(false);
                }

                getAvailableCrews();
            } else {
                setCrewState(OrderStateType.CHECKING_CREW_AVAILABILITY);
                orderControlView.showCheckingAvailability(hasStateChanged());

                if (OrderManager.getInstance().getOrderStateInfo() != null) {
                    OrderManager.getInstance().getOrderStateInfo().setNeedsUpdate(false);
                }

                refreshOrder();
            }

            showDepartureAddressWithCrews();

            replaceViewInContainer(R.id.select_crew_activity_bottom_container, orderControlView);
        }


        //update map UI
        if (mapView != null) {
            mapView.refresh();
        }
    }

    private boolean hasCenterOnMapPoint() {
        return bottomSheetState != null
                && bottomSheetState != SwipeDirectionDetector.Direction.NOT_DETECTED;
    }

    private void showOrderControlView() {
        addViewToLayout(bottomContainer, orderControlView);
    }

    private void hideNoticeAfterDelay(View view) {
        stopHintAnimations();
    }

    /**
     * The selected crew is removed from the cached crews list and the selection cleared.
     */
    private void removeSelectedCrewAvailability() {
        Crew selectedCrew = OrderManager.getInstance().getSelectedCrew();

        List<Crew> crews = CrewsManager.getInstance().getCrews();
        if (crews != null && !crews.isEmpty() && selectedCrew != null) {
            crews.remove(selectedCrew);
        }

        OrderManager.getInstance().setSelectedCrew(null);
    }

    private void applyDrawerSize() {
        orderContentView.setAnimatingContainerState(AnimatingState.COLLAPSED);
        orderContentView.collapse();

        ignoreTouch = false;
        crewsView.setExpanded(false);

        touchableMapLayer.setMapUserInteractionEnabled(true);

        updateBadge();

        orderControlView.onCollapsed();
    }

    private boolean hasClosingOrder() {
        return (OrderManager.getInstance().hasOrder() && OrderManager.getInstance().isClosing())
                || isScreenClosing();
    }

    private void toggleMapPlaceholder() {
        mapPlaceholderView.setVisibility(View.GONE);
    }

    /**
     * Shows the create order error and logs the failure.
     */
    private void handleCrewAvailabilityCheck(Throwable error) {
        showOrderFailure();

        ErrorLogger.getInstance().log(error);
    }

    /**
     * Handler and runnable are cleared only together. If refreshRunnable is null, the handler
     * reference is kept.
     */
    private void clearRefreshCallback() {
        if (refreshHandler != null) {
            if (refreshRunnable != null) {
                refreshHandler.removeCallbacks(refreshRunnable);
                this.refreshHandler = null;
                this.refreshRunnable = null;
            }
        }
    }

    private void notifyOrdersHistoryListener() {
        WeakReference<OrdersHistoryActivity.Callback> weakReference = historyCallbackReference;
        if (weakReference != null) {
            OrdersHistoryActivity.Callback callback = weakReference.get();
            if (callback != null) {
                callback.onComplete();
            }
        }
    }

    /**
     * True when swiping up, the sheet is shorter than its max height, and the caller forces it or
     * the content cannot scroll down.
     */
    private boolean canExpandSheet(boolean fullyExpand) {
        int maxHeight = computeSheetTranslation();
        ViewGroup.LayoutParams params = interceptableLayout.getLayoutParams();
        return (fullyExpand || !ignoreTouch) && bottomSheetState == SwipeDirectionDetector.Direction.UP && params.height < maxHeight;
    }

    private void showBottomPanel() {
        // The alpha is reset because a previous fade may have left it at 0.
        cancelPanel.setVisibility(View.VISIBLE);
        cancelPanel.setAlpha(1.0f);
    }

    private void applyCrewState(OrderStateType state) {
        applyOrderState(state);
    }

    /**
     * Handles the create response for auto search: an available crew goes to CREW_AVAILABLE; no or
     * busy crews go to CREW_UNAVAILABLE for selection; other outcomes show a dialog and return
     * with no state. isCrewListUpdating is cleared first, so the dispatch below is not blocked.
     */
    private void handleCreateOrderResponse(OrderForCreatingResponse response) {
        enableActionButton();
        isCrewListUpdating = false;
        OrderStateType state;
        if (response.isCrewAvailable()) {
            OrderManager.getInstance().setSelectingAvailableCrew(false);
            state = OrderStateType.CREW_AVAILABLE;
        } else {
            if (response.isInsufficientFunds()) {
                hideCrewsViews();
                hideAllContainers();
                showInsufficientFundsDialog();
                return;
            }
            if (response.isNoCrews() || response.isCrewsBusy()) {
                cancelStatusSubscription();
                OrderManager.getInstance().setSelectingAvailableCrew(true);
                orderContentView.setOrderState(OrderState.SELECTING_AVAILABLE_CREW);
                state = OrderStateType.CREW_UNAVAILABLE;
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

    /**
     * Checks crew availability; only true subscribes to the order, false does nothing.
     */
    private void subscribeCrewsCheck() {
        isCrewSelectionActive = false;
        Disposable disp = OrderManager.getInstance()
                .checkCrewsAvailability()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCrewsCheckResult,
                        error -> ErrorLogger.getInstance().log(error));
        disposables.add(disp);
    }

    /**
     * Unread news open first; order tracking and sync then start.
     */
    private void initServices() {
        if (NewsManager.getInstance().hasUnreadNews()) {
            NewsActivity.start(this, true, -1, -1, false);
        }
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        OrderManager.getInstance().startOrderTracking();
        SyncManager.getInstance().startSync();
    }

    private boolean isSheetMoving() {
        return bottomSheetState != null
            && (bottomSheetState == SwipeDirectionDetector.Direction.DOWN || bottomSheetState == SwipeDirectionDetector.Direction.UP);
    }

    private void closeAndReturnToMain() {
        OrderManager.getInstance().setActiveOrder(null);
        clearOrdersHistoryListener();
        MainActivity.start(this);
        finish();
    }

    /**
     * Opens a dialog for each road event whose id matches the marker; an id of -1 is skipped.
     */
    private void showRoadEventDialog(RoadEventMarker marker) {
        if (marker != null && marker.getRoadEventId() != -1L) {
            List<RoadEvent> roadEvents = RoadEventsManager.getInstance().getRoadEvents();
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
     * When the drag animator reports a height, the container takes it and shows fully opaque with
     * the controls.
     */
    private void animateBottomContainerIn() {
        int translation = dragAnimator.getPanelHeight(bottomContainer);
        if (translation > 0) {
            bottomContainer.setAlpha(1.0f);
            orderControlView.setAlpha(1.0f);
            ViewSizeUtils.setHeight(bottomContainer, translation);
            bottomContainer.setVisibility(View.VISIBLE);
            orderControlView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs the pending history callback once and clears it.
     */
    private void clearOrdersHistoryListener() {
        OrdersHistoryActivity.Callback callback = pendingHistoryCallback;
        if (callback != null) {
            callback.onComplete();
            pendingHistoryCallback = null;
        }
    }

    private void hideBottomContainers() {
        // Alpha is restored to 1 so the next show does not start transparent.
        orderContentView.setVisibility(View.GONE);
        bottomContainer.setVisibility(View.GONE);
        orderControlView.setAlpha(1.0f);
        orderContentView.setAlpha(1.0f);
    }

    /**
     * Clears the updating flag first so the dispatch below is not blocked; null shows the error.
     */
    private void onAvailabilityChecked(Boolean available) throws Exception {
        isCrewListUpdating = false;
        if (available == null) {
            showCreateOrderError();
        } else {
            setCrewState(available ? OrderStateType.CREW_AVAILABLE : OrderStateType.CREW_UNAVAILABLE);
            handleOrderState();
        }
    }

    private void onCrewListLoaded(List crews) throws Exception {
        updateContentVisibility();
    }

    /**
     * Shrinks the content layout by the bottom container's height: 1200 - 300 gives 900.
     */
    private void animateContainerHeight() {
        int translation = dragAnimator.getPanelHeight(bottomContainer);
        if (translation > 0) {
            int height = interceptableLayout.getMeasuredHeight();
            if (height > 0) {
                ViewSizeUtils.setHeight(interceptableLayout, height - translation);
            }
        }
    }

    /**
     * The accelerate view is marked visible and the dim background shown before the expand; at the
     * end the content is hidden.
     */
    private void animateStatusExpand(DragState params, AnimationCallback.OnEnd callback) {
        accelerateView.setDisplayState(AccelerateOrderView.DisplayState.VISIBLE);
        showPlaceholderView();
        Queue<AnimationStep> preparation = animatorController.createPreparationQueue(params, true, null);
        Queue<AnimationStep> animation = animatorController.createAnimationQueue(
            params,
            ComplexAnimatorController.Animation.ACCELERATE_EXPAND,
            this::showBottomView,
            this::hideOrderContent
        );

        animationQueueDispatcher.play(animation, preparation, callback);
    }

    private void awaitArrivalAtDeparture() {
        setCrewState(OrderStateType.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
        handleOrderState();
    }

    private void scheduleOrderRefreshByMode() {
        if (SettingsManager.getInstance().isSimplifiedInterface()) {
            updateNewOrderControls();
        } else {
            updateDefaultOrderControls();
        }
    }

    /**
     * The expand animation is skipped while the bottom block is already shown.
     */
    private void animateBottomBlockExpand(DragState params, AnimationCallback.OnEnd callback) {
        if (bottomContainer.getVisibility() != View.VISIBLE) {
            Queue<AnimationStep> preparation = animatorController.createEmptyQueue();
            Queue<AnimationStep> animation = animatorController.createAnimationQueue(
                params,
                ComplexAnimatorController.Animation.EXPAND_BOTTOM_BLOCK,
                this::clearAndShowMainContainer,
                this::attachOrderControl
            );

            animationQueueDispatcher.play(animation, preparation, callback);
        }
    }

    /**
     * After the server cancel: auto search leaves through closeAfterOrderReset, the availability
     * check through exitAfterCheckingCanceled, any other through cancelOrderAndExit. The panel's
     * cancel state must be set, since a switch on null throws.
     */
    private void handleCancelState() {
        switch (cancelPanel.getCancelState()) {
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

    /**
     * Logs and clears the updating flag so states dispatch again.
     */
    private void onCrewsError(Throwable error) throws Exception {
        ErrorLogger.getInstance().log(error);
        isCrewListUpdating = false;
    }

    private void checkOrderStatus() {
        if (orderContentView.isHintVisible() && !SettingsManager.getInstance().isHintsEnabled()) {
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

    private void disableMapInteraction() {
        if (mapView != null) {
            touchableMapLayer.setMapUserInteractionEnabled(false);
            touchableMapLayer.setLongPressable(false);
        }
        isCrewSelectionActive = false;
    }

    /**
     * Same as the accelerate expand but for the cancel panel; the bottom containers are hidden at
     * the end.
     */
    private void animateCancelExpand(DragState params, AnimationCallback.OnEnd callback) {
        cancelPanel.setDisplayState(AccelerateOrderView.DisplayState.VISIBLE);
        showPlaceholderView();
        Queue<AnimationStep> preparation = animatorController.createPreparationQueue(params, true, null);
        Queue<AnimationStep> animation = animatorController.createAnimationQueue(
            params,
            ComplexAnimatorController.Animation.CANCEL_EXPAND,
            this::showBottomPanel,
            this::hideBottomContainers
        );

        animationQueueDispatcher.play(animation, preparation, callback);
    }

    private void resetAndCompleteOrder() throws Exception {
        cancelInteractionTimeout();
        clearCurrentOrder();
        onOrderCompleted();
    }

    // The error message carries a numeric server code; 104 is not retried.
    private boolean isRetryableError(Throwable error) throws Exception {
        // Only a message of decimal digits is read as a code, any other as no message. For
        // example, "104" gives false and "500" gives true. A null or empty
        // message falls back to isNetworkError, so it is retryable only when it is not a network
        // error.
        if (error.getMessage() != null && error.getMessage().matches("\\d+")) {
            int errorCode = Integer.parseInt(error.getMessage());
            return errorCode != 104;
        } else return !isNetworkError(error);
    }

    /**
     * For MOVING_TO_SOURCE_ADDRESS and AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS: stops the
     * status stream, clears notifications, shows scheduled info once and fits the camera once. The
     * first call with the crew not yet at the source sets MOVING_TO_SOURCE_ADDRESS, which
     * dispatches back here; the latch stops the nested run from doing it again.
     */
    private void refreshOrderUi() {
        cancelStatusSubscription();
        OrderManager.getInstance().resetStatusUpdates();
        NotificationHelper.getInstance().cancelAll();
        if (!isScheduledInfoShown) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            if (order != null) {
                isScheduledInfoShown = order.isScheduled();
                if (isScheduledInfoShown) {
                    orderContentView.showScheduledOrderInfo();
                }
            }
        }
        // currentOrderStateType must be non-null here. previousOrderStateType may be null, which counts as a
        // change.
        if (!currentOrderStateType.equals(previousOrderStateType)) {
            requestCrewsUpdate();
        }
        if (orderControlView != null) {
            orderControlView.updateButtons();
        }
        if (!crewsRefreshPending) {
            crewsRefreshPending = true;
            initMapCamera();
        }
        refreshOrderViews();
        if (!isCrewsAssigned && !OrderManager.getInstance().isCrewAtSourceAddress()) {
            isCrewsAssigned = true;
            setCrewState(OrderStateType.MOVING_TO_SOURCE_ADDRESS);
            handleOrderState();
        }
        // This comparison is made again because setCrewState above may have changed
        // currentOrderStateType since the first check.
        if (!currentOrderStateType.equals(previousOrderStateType)) {
            isPanelHeightApplied = false;
            updateMapPadding();
        }
        if (OrderManager.getInstance().isChatAvailable()) {
            updateChatIcon(false);
            updateMessageCounter(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
            }
        }
        isCrewSelectionActive = false;
        if (!isMovingToSourceLogged) {
            isMovingToSourceLogged = true;
            notifyMovingToSourceAddress();
        }
        if (cancelPanel != null
            && cancelPanel.getDisplayState() == AccelerateOrderView.DisplayState.VISIBLE) {
            toggleCrewsPanel(false);
        }
        if (orderContentView.getAnimatingState() != AnimatingState.STATUS
            && cancelPanel.getDisplayState() != AccelerateOrderView.DisplayState.VISIBLE
            && chatView.getDisplayState() != AccelerateOrderView.DisplayState.VISIBLE
            && detailsPanel.getDisplayState() != AccelerateOrderView.DisplayState.VISIBLE
            && !orderContentView.isExpanding()
            && !orderContentView.isCollapsing()
            && orderContentView.getAnimatingState() != AnimatingState.MAXIMIZED) {
            animateToStatus(createAnimationParams(null), this::showCheckingCrewAvailability);
        }
    }

    /**
     * Calls the listener once, after the next layout of the root.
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

    private void animateExpand(DragState params, AnimationCallback.OnEnd callback) {
        if (orderContentView.getAnimatingState() != AnimatingState.EXPANDED) {
            touchableMapLayer.setMapUserInteractionEnabled(false);
            showPlaceholderView();
            Queue<AnimationStep> preparation = animatorController.createPreparationQueue(params, true, null);
            Queue<AnimationStep> animation = animatorController.createAnimationQueue(
                params,
                ComplexAnimatorController.Animation.EXPAND
            );

            animationQueueDispatcher.play(animation, preparation, callback);
        }
    }

    private void resetOrderState3() {
        stopHintAnimations();
        if (chatView.getDisplayState() == AccelerateOrderView.DisplayState.VISIBLE) {
            stopOrderFlow();
        }
        clearPaymentCache();
        saveOrderId();
        OrderManager.getInstance().clearCrews();
        OrderManager.getInstance().clearRoute();
        OrderManager.getInstance().clearPayment();
        OrderManager.getInstance().clearDriver();
        OrderManager.getInstance().clearOrder();
        boolean activeFlow = ProfileManager.getInstance()
            .getProfile()
            .isRegistered();
        refundGpayTransaction();
        if (activeFlow) {
            releaseSnackbars();
            cancelInteractionTimeout();
            resumeOrderFlow();
        } else {
            showOrderCancelledWarning();
            releaseSnackbars();
            AnalyticsManager.getInstance()
                .logOrderCancelled();
            cancelInteractionTimeout();
            orderControlView.showCancelledState();
        }
        OrderManager.getInstance().resetStatusUpdates();
        NotificationHelper.getInstance().cancelAll();
    }

    /**
     * Empty string when there is no order.
     */
    private String getCurrentOrderStatus() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null ? order.getStatus() : "";
    }

    /**
     * Scales the view to full or zero size over 250 ms; ViewPropertyAnimator starts on its own on
     * the next frame, so no start call is needed.
     */
    public void animateFadeView(View target, boolean reveal) {
        target.animate()
            .scaleX(reveal ? 1.0f : 0.0f)
            .scaleY(reveal ? 1.0f : 0.0f)
            .setDuration(250L);
    }

    /**
     * Does nothing without the panel or when the order cannot be cancelled. The current sizes are
     * stored so the close can restore them, then the cancel panel expands and the content takes it
     * on.
     */
    public void applyCancelState(OrderStateType state) {
        if (cancelPanel == null || !OrderManager.getInstance().canCancelOrder()) return;
        cancelPanel.setCancelState(state);
        containerHeight = bottomContainer.getHeight();
        contentHeight = interceptableLayout.getHeight();
        animateCancelExpand(createAnimationParams(null), this::expandOrderContent);
    }

    @Override
    public void startOrderRequest() {
        // Asks the server to cancel; success shows the cancelled state and leaves the way the
        // cancel's kind says.
        Disposable disp = OrderManager.getInstance()
            .cancelOrder()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::resetOrderControl,
                    error -> ErrorLogger.getInstance().log(error));
        disposables.add(disp);
    }

    @Override
    public void callDriver() {
        // Calls the contacts phone only when there is one.
        String phone = ContactsManager.getInstance().getPhone();
        if (phone != null) {
            CallUtils.call(this, phone);
        }
    }

    @Override
    public void onCallAction() {
        // Call priority: ask the server to connect the assigned crew, else dial the crew's phone,
        // else support. A crew call also hides the hint and refreshes the controls ten seconds
        // later. A "new" order logs on_call, any other on_driver_call.
        Crew currentCrew = OrderManager.getInstance().getAssignedCrew();
        if (orderControlView.isCallCrewAvailable() && currentCrew != null) {
            requestDriverCall();
        } else if (orderControlView.isCallDriverAvailable()) {
            String phone = getSelectedCrewPhone();
            CallUtils.call(this, phone);
        } else if (orderControlView.isCallSupportAvailable()) {
            String phone = ContactsManager.getInstance().getPhone();
            CallUtils.call(this, phone);
        }
        if (orderControlView.isCallCrewAvailable()) {
            orderControlView.hideCallHint();
            startAutoRefreshTimer();
        }
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            String statusKey = order.getStatus();
            if (statusKey != null) {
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

    @Override
    public void onSheetExpanded() {
        // Runs once per onBottomSheetReady: editing shows the edit panel, scrolled to the end when
        // the animator sits at its BOTTOM anchor; otherwise the order info. The open overlay and
        // the background fade in over 150 ms, and firstLaunch is cleared on every call.
        if (isInitialized) {
            isInitialized = false;
            orderContentView.setAnimatingContainerState(AnimatingState.EXPANDED);
            ViewSizeUtils.setHeight(interceptableLayout, computeSheetTranslation());
            if (OrderManager.getInstance().isOrderEditing()) {
                boolean fullScreen = dragAnimator.getPosition() == PanelDragAnimator.Anchor.BOTTOM;
                if (fullScreen) {
                    orderContentView.scrollToBottom();
                }
                orderContentView.showEditPanel(fullScreen);
                sendOrderEditOpenEvent();
            } else orderContentView.showOrderInfo();
            crewsView.setExpanded(false);
            if (accelerateView.getDisplayState() == AccelerateOrderView.DisplayState.VISIBLE) {
                accelerateView.animate()
                    .alpha(1.0f)
                    .setDuration(150L)
                    .start();
            } else if (cancelPanel.getDisplayState() == AccelerateOrderView.DisplayState.VISIBLE) {
                cancelPanel.animate()
                    .alpha(1.0f)
                    .setDuration(150L)
                    .start();
            }
            touchArea.animate()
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

    @Override
    public void onStatusRequested() {
        // Flags the crews refresh, then either animates to status and shows progress, or, when
        // already in status or maximized, shows the checking state at once.
        crewsRefreshPending = true;
        if (orderContentView.getAnimatingState() != AnimatingState.STATUS
            && orderContentView.getAnimatingState() != AnimatingState.MAXIMIZED) {
            animateToStatus(createAnimationParams(null), this::showUpdatingOrderState);
        } else showCheckingCrewAvailability();
    }

    @Override
    public void onMapModeChanged(MarkersDisplayingType mode) {
        // Switches the map to the chat or driver location markers and puts the details panel in
        // the bottom container with the matching title; the hint buttons shrink away.
        setHintsVisible(false);
        if (mapView != null) {
            touchableMapLayer.setMapUserInteractionEnabled(true);
            mapView.setShouldUseCoordinatesCorrection(false);
            mapView.setMarkersDisplayingType(mode);
            mapView.setMapVisible(false);
            mapView.clearMarkers();
            mapView.fitMarkers();
            mapView.startMarkersUpdates();
            mapView.setCanGeocodeFromCurrentPosition(true);
            mapView.setCanGeocodeFromMapPosition(true);
        }
        touchableMapLayer.setMapUserInteractionEnabled(true);
        touchArea.setVisibility(View.GONE);
        if (detailsPanel != null) {
            if (mode == MarkersDisplayingType.CHAT) {
                detailsPanel.setTopBarTitle(R.string.chat_msg_map_header);
                detailsPanel.setWorkMode(DetailsPanel.WorkMode.CHAT);
                detailsPanel.refresh();
            } else if (mode == MarkersDisplayingType.DRIVER_LOCATION) {
                detailsPanel.setTopBarTitle(R.string.chat_msg_driver_coords_header);
                detailsPanel.setWorkMode(DetailsPanel.WorkMode.DRIVER_LOCATION);
                detailsPanel.refresh();
            }
            replaceContent(bottomContainer, detailsPanel);
            bottomContainer.setBackground(null);
            detailsPanel.setDisplayState(AccelerateOrderView.DisplayState.VISIBLE);
        }
    }

    @Override
    public void onMapCleared() {
        // closeChat resets the map and panels, then hideChat runs onChatClosed.
        closeChat();
        hideChat();
    }

    public void setHintsVisible(boolean visible) {
        // Only views currently VISIBLE are animated. Hidden views keep their scale.
        if (floatingView.getVisibility() == View.VISIBLE) {
            animateFadeView(floatingView, visible);
        }
        if (badgeView.getVisibility() == View.VISIBLE) {
            animateFadeView(badgeView, visible);
        }
    }

    @Override
    public void onPlaceChosen(MapPoint point) {
        // A place without coordinates is ignored entirely. With coordinates, OrderManager is
        // updated even when the panel update below is skipped.
        if ((point != null) && point.hasCoordinates()) {
            Location selectedLocation = new Location("");
            selectedLocation.setLatitude(point.getLatitude());
            selectedLocation.setLongitude(point.getLongitude());
            OrderManager.getInstance().setDestinationLocation(selectedLocation);
            if (detailsPanel != null && !isMapTouched) {
                detailsPanel.setLocation(selectedLocation);
                detailsPanel.setFinishButtonEnabled(true);
            }
        }
    }

    @Override
    public void refreshOrderAmount() {
        // Asks for the order's cost; the controls' progress ends and the cost picks the next
        // dialog.
        Order order = OrderManager.getInstance().getOrder();
        if (order != null) {

            Disposable disposable = PaymentManager.getInstance()
                    .getOrderCost(order.getId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::updateAmount, this::handleCrewError);

            disposables.add(disposable);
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
        // The background goes back to white, then the animator hides the panel and hideDetailInfo
        // runs.
        resetBackground();
        dragAnimator.animateHide(createAnimationParams(null), this::hideDetailInfo);
    }

    public TabLayout getTabLayout() {
        return this.tabLayout;
    }

    @Override
    public void onOrderClosed2() {
        // Clears the analytics session and route and saves the order id; a restored order returns
        // to the main screen. The user's restore flag is read before and put back after.
        clearOrderSession();

        boolean isRestoreEnabled = UserManager.getInstance().isRestoreEnabled();
        RouteManager.getInstance().clear();
        saveOrderId();

        if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            OrderManager.getInstance().setSelectedCrew(null);
            MainActivity.start(this);
        }

        UserManager.getInstance().setRestoreEnabled(isRestoreEnabled);
        finish();
    }

    @Override
    public void onMapLongPress(MotionEvent event) {
        // A long press creates a road event at the pressed map point, only when road events are
        // enabled.
        boolean canCreateRoadEvent = RoadEventsManager.getInstance().isEnabled();
        if (canCreateRoadEvent) {
            MapPoint point = mapView.getPointAt(event.getX(), event.getY());
            RoadEventCreationDialog dialog = new RoadEventCreationDialog();
            dialog.setListener(this);
            dialog.setRoadEvent(point);
            dialog.setTypes(RoadEventsManager.getInstance().getRoadEventTypes());
            dialog.show(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
        }
    }

    @Override
    public void onPanelsReset() {
        // Stops crew updates and hides the overlay panels without passing on a cancel.
        cancelCrewsUpdates();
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
    public void sendOrderChanges() {
        // Sends the edit when something changed and may be updated, or when an acceleration was
        // chosen. The acceleration value is logged and put into the draft before the update is
        // sent.
        OrderManager orderManager = OrderManager.getInstance();
        boolean shouldRefresh = (orderManager.hasChanges(OrderParams.ChangeType.ALL) && orderManager.canUpdate())
                || canAccelerateOrder();
        if (shouldRefresh) {
            boolean addressesChanged = orderManager.hasChanges(OrderParams.ChangeType.ADDRESSES);
            orderContentView.setOrderUpdating(true);

            orderContentView.setOrderUpdatedNow(true);

            cancelInteractionTimeout();
            if (canAccelerateOrder()) {
                reportAcceleration();
                orderManager.getOrderDraft().setAcceleration(accelerateView.getLastAccelerationValue());
            }

            Disposable disposable = orderManager.updateOrder()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(update -> handleOrderStateUpdate(addressesChanged, orderManager, update), this::handleOrderError);

            disposables.add(disposable);
        }
    }

    public void openChat() {
        if (chatView != null) {
            containerHeight = bottomContainer.getHeight();
            contentHeight = interceptableLayout.getHeight();
            // The zoom is stored in savedZoom before the driver's panel fits the markers.
            if (mapView != null) {
                savedZoom = mapView.getCurrentZoom();
            }

            // A flagged start skips the expand animation.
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
            touchArea.setVisibility(View.VISIBLE);
        }
        // The container gets back the layout params kept in savedLayoutParams before the chat
        // hide animation starts.
        bottomContainer.setLayoutParams(savedLayoutParams);
        bottomContainer.requestLayout();
        chatView.setDisplayState(AccelerateOrderView.DisplayState.HIDDEN);
        // The driver's messages count as unread again while the chat is hidden.
        OrderManager.getInstance().setActiveChat(null);
        animateChatHide(createAnimationParams(null), () -> onChatHideFinished());
        // The controls and hint buttons come back only for an active order.
        if (OrderManager.getInstance().isOrderActive()) {
            setControlsVisible(true);
            setHintsVisible(true);
        }
    }

    @Override
    public void setActionButton(boolean state, Runnable onActionClick) {
        actionButton.setVisibility(state ? View.VISIBLE : View.GONE);
        if (onActionClick != null) {
            actionButton.setOnClickListener(view -> onActionButtonClick(onActionClick, view));
        } else {
            actionButton.setOnClickListener(null);
        }
        // Hiding the button saves an edit: the pin goes and the order is refreshed. Showing it
        // does neither.
        if (!state) {
            resetPinView();
            sendOrderChanges();
            // Once the editor is done with it, a new order's button orders again.
            if (orderMode == OrderMode.CREATING_NEW_ORDER && !OrderManager.getInstance().isOrderCreated()) {
                showOrderButton();
            }
        }
    }

    public void onHistoryEntry(OrdersHistoryActivity.Callback entry) {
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
        mapContainer.dispatchTouchEvent(event);
        // isMapTouched stays true from ACTION_DOWN until an ACTION_UP or ACTION_CANCEL arrives.
        // While it is set, onPlaceChosen still stores the destination but leaves detailsPanel
        // untouched.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isMapTouched = true;

            if (detailsPanel != null && chatView.getDisplayState() == AccelerateOrderView.DisplayState.VISIBLE) {
                detailsPanel.setFinishButtonEnabled(false);
            }
            if (interactionTimeoutDisposable != null && !interactionTimeoutDisposable.isDisposed()) {
                interactionTimeoutDisposable.dispose();
            }

            mapView.setUserInteracted(true);

            if (orderContentView != null && orderContentView.isPickingAddress()) {
                if (mapView != null) {
                    mapView.setCanGeocodeFromMapPosition(true);
                    if (pinView != null && !pinView.isGeocodeInProgress()) {
                        pinView.setGeocodeInProgress(true);
                        pinView.showProgress(true);
                    }
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            isMapTouched = false;
            onMapTouchFinished();
        }
    }

    @Override
    public void startPreliminaryCalculation(OrderParams orderParams) {
        // Runs only when the manager can calculate; the content shows calculating until the result
        // or error arrives.
        OrderManager orderManager = OrderManager.getInstance();
        if (orderManager.canCalculate()) {
            if (null != orderContentView) {
                orderContentView.setCalculating(true);
            }
            Disposable disposable = orderManager.calculatePreliminary(orderParams)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::finishPreliminaryCalculation, this::handleCalculationError);

            disposables.add(disposable);
        }
    }

    @Override
    public void setTransparentBackground() {
        interceptableLayout.setBackgroundColor(ContextCompat.getColor(this,
                android.R.color.transparent));
        orderContentView.setBackgroundColor(ContextCompat.getColor(this,
                android.R.color.transparent));
    }

    @Override
    public void onSheetCollapsed() {
        // The block runs once per time isInitialized is set, because the flag is cleared first.
        // isPanelHeightApplied is cleared on every call, including calls that skip the block.
        if (isInitialized) {
            isInitialized = false;
            // The panel rests collapsed, whether a drag or back brought it down.
            dragAnimator.moveTo(PanelDragAnimator.Anchor.BOTTOM);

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

            int statusHeight = getPanelHeightForState();
            if (statusHeight > 0) {
                ViewSizeUtils.setHeight(interceptableLayout, statusHeight);
            }

            DragState params = createAnimationParams(null);

            if (null != params.fadeView) {
                params.fadeView.animate().alpha(1f).setDuration(150).start();
            }

            boolean statusVisible = accelerateView.getDisplayState() == AccelerateOrderView.DisplayState.VISIBLE;
            boolean actionVisible = cancelPanel.getDisplayState() == AccelerateOrderView.DisplayState.VISIBLE;

            if (statusVisible || actionVisible) {
                ViewSizeUtils.setHeight(bottomContainer, containerHeight);
                bottomContainer.setVisibility(View.VISIBLE);
                orderContentView.setVisibility(View.VISIBLE);
                attachToContainer(interceptableLayout, orderContentView);
                accelerateView.setDisplayState(AccelerateOrderView.DisplayState.HIDDEN);
                cancelPanel.setDisplayState(AccelerateOrderView.DisplayState.HIDDEN);
            }

            crewsView.setActiveOrder(hasActiveOrderState());
            ignoreTouch = false;
            touchArea.animate().alpha(0f).setDuration(150).withEndAction(() -> hideMapPlaceholder()).start();
            actionButton.setVisibility(View.GONE);
            orderControlView.collapse();
            tabLayout.setVisibility(View.GONE);

            if (draggableContainer.getVisibility() == View.GONE) {
                int corner = (int) getResources()
                        .getDimension(R.dimen.main_screen_default_corner_radius);
                ViewSizeUtils.setHeight(draggableContainer, corner);
                draggableContainer.setAlpha(1f);
                draggableContainer.setVisibility(View.VISIBLE);
            }
            if (bottomContainer.getVisibility() == View.GONE) {
                resetOrderPanelState();
            }
        }

        isPanelHeightApplied = false;
    }

    @Override
    public void setInterceptable(boolean canScrollDown, boolean canScrollUp) {
        ignoreTouch = canScrollDown;
        ignoreTouchSecondary = canScrollUp;
        // The layout intercepts touches while the content can scroll either way. Clearing one
        // flag is not enough.
        interceptableLayout.setInterceptable(this.ignoreTouchSecondary || this.ignoreTouch);
    }

    @Override
    public void onPanelCollapsed() {
    }

    @Override
    public void onChatButtonClicked() {
        // With chat enabled the content prepares and the chat opens; otherwise the button starts
        // auto search.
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
        // The controls go back in the bottom container unless the cancel panel or chat is open or
        // the chat flag is on; a special transport order shows the updating state.
        boolean noStatusVisible = orderControlView != null &&
                cancelPanel.getDisplayState() != AccelerateOrderView.DisplayState.VISIBLE &&
                chatView.getDisplayState() != AccelerateOrderView.DisplayState.VISIBLE;

        if (noStatusVisible && !chatEnabled) {
            replaceContainerContent(R.id.select_crew_activity_bottom_container, orderControlView);
        }

        Order order = OrderManager.getInstance().getOrder();
        boolean isSpecialTransport = order != null && order.getSpecialTransportState() != null;

        if (isSpecialTransport && orderContentView != null) {
            orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
            orderContentView.refresh();
        }
    }

    @Override
    public void onOrderFinished2() {
        // Clears the order and route. A new order finishes, a restored one returns to the main
        // screen first, and an auto search order stays open.
        OrderManager.reset();
        RouteManager.getInstance().clear();
        clearOrderSession();
        if (!orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            if (!orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
                return;
            }
            OrderManager.getInstance().setSelectedCrew(null);
            MainActivity.start(this);
        }
        finish();
    }

    @Override
    public void onError() {
        // Each mode leaves in its own way: new and auto search finish, a restored order goes to
        // the main screen; crewSelected is cleared on every path.
        clearOrderSession();
        RouteManager.getInstance().clear();

        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            finish();
            crewSelected = false;
            return;
        }

        if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            OrderManager.getInstance().setSelectedCrew(null);
            MainActivity.start(this);
            finish();
            crewSelected = false;
            return;
        }

        if (orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            finish();
        }
        crewSelected = false;
    }

    @Override
    public void onOrderRequested() {
        // One order at a time: a press while one exists or is being made creates no other.
        if (OrderManager.getInstance().isOrderCreated() || isOrderSending) {
            return;
        }
        isOrderSending = true;
        actionButton.setEnabled(false);
        // The status is captured for the cancel analytics event.
        currentOrderState = buildOrderStateName();

        // The Google Pay transaction is loaded after the order is created, and the creation
        // response is passed on past it.
        Disposable disposable = OrderManager.getInstance().createOrder()
                .subscribeOn(Schedulers.io())
                .flatMap(response -> buildGpayCompletable().toSingleDefault(response))
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(this::onOrderCreatingResponse, this::onFinishOrderError);

        disposables.add(disposable);
    }

    @Override
    public void onAutoSearchClicked() {
        // From expanded or selection the panel collapses before auto search shows.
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
        event.setAction(MotionEvent.ACTION_UP);
        dispatchTouchToPanel(event);
    }

    @Override
    public void onCancelOrderRequested(OrderControlView.SuccessCallback callback, OrderControlView.ErrorCallback error) {
        // The PaymentManager cancel runs first; on success the caller's callback and then the
        // cancel panel follow.
        Disposable disposable = PaymentManager.getInstance().cancel()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                        () -> {
                            if (callback != null) {
                                callback.onSuccess();
                            }
                            onCancelClick();
                        },
                        err -> {
                            if (error != null) {
                                error.onError(err);
                            }
                        });
        disposables.add(disposable);
    }

    @Override
    public void setControlsExpanded(boolean expanded) {
        // The divider fades out when expanded and shows at half alpha when collapsed.
        if (orderControlView != null) {
            if (expanded) {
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
        // The map stops geocoding and the pin and location button hide, then the button's action
        // is set when the panel is hidden.
        if (null != mapView) {
            mapView.stopAnimations();
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
        }

        ViewAnimations.setVisible(pinView, false, null);
        ViewAnimations.setVisible(currentLocationButton, false, null);
        dragAnimator.animateOrderPanelHide(createAnimationParams(null), createImmediateAction(callback));
    }

    @Override
    public void updateBackgroundState(boolean cityBackground) {
        DragState animationParameters = createAnimationParams(null);
        animationParameters.showCityBackground = cityBackground;
        dragAnimator.animateBackground(animationParameters, this::resetBackground);
    }

    @Override
    public void onChatMessage(String message) {
        // Sends a message only when chat is on, the text is not empty and the order has a chat id;
        // failures go to handlePaymentFailure.
        UserManager userManager = UserManager.getInstance();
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
            Disposable disposable = userManager.sendChatMessage(chatId, message)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {}, this::handlePaymentFailure);
            orderDisposables.add(disposable);
        }
    }

    public void resetBackground() {
        interceptableLayout.setBackgroundColor(ContextCompat.getColor(this,
                R.color.white));
        orderContentView.setBackgroundColor(ContextCompat.getColor(this,
                R.color.white));
    }

    public void onAutoSearchStarted() {
        CrewsManager crewsManager = CrewsManager.getInstance();
        if (mapView != null) {
            // While the chat is visible or an overlay is shown, the ripple type is only remembered
            // in markersDisplayingType instead of being applied to the map.
            if (chatView.getDisplayState() == AccelerateOrderView.DisplayState.HIDDEN && !orderContentView.isOverlayShown()) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.RIPPLE_ANIMATION);
                touchableMapLayer.setMapUserInteractionEnabled(false);
                touchableMapLayer.setLongPressable(false);
                if (hasBottomPanel()) {
                    mapView.setBottomPadding(getMapBottomPadding());
                }
                mapView.redraw();
            } else {
                markersDisplayingType = MarkersDisplayingType.RIPPLE_ANIMATION;
            }
        }
        if (orderContentView != null) {
            orderContentView.setOrderState(OrderState.ORDER_AUTO_SEARCH);
            orderContentView.refresh();
        }
        // The auto search panel shows only when the content is open, no overlay is up, and auto
        // search is off or no crews exist.
        if (orderContentView != null && orderContentView.getAnimatingState() != AnimatingState.COLLAPSED
                && !orderContentView.isShowingDetails() && !orderContentView.isShowingEditor()) {
            boolean statusVisible = accelerateView.getDisplayState() == AccelerateOrderView.DisplayState.VISIBLE;
            if (!statusVisible && cancelPanel.getDisplayState() != AccelerateOrderView.DisplayState.VISIBLE
                    && (!crewsManager.isAutoSearchEnabled() || !crewsManager.hasCrews())) {
                showAutoSearchPanel();
            }
        }
    }

    @Override
    public void onConfirmOrderRequested(OrderControlView.SuccessCallback callback, OrderControlView.ErrorCallback error) {
        // Confirms, then handles Google Pay; success runs the callback and onOrderCreated.
        currentOrderState = buildOrderStateName();

        Disposable disposable = OrderManager.getInstance().confirmOrder()
                .subscribeOn(Schedulers.io())
                .andThen(Completable.defer(this::buildGpayCompletable))
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(() -> cancelOrderFlow(callback), err -> onOrderActionError(error, err));

        disposables.add(disposable);
    }

    @Override
    public void onCrewSelected(MapMarker crewResult) {
        // Every crew whose id matches the tapped marker is selected, shown in the list and on the
        // map, and the content animates to selection.
        List<Crew> crews = CrewsManager.getInstance().getCrews();
        if (crews != null && !crews.isEmpty()) {
            if (crewResult != null) {
                Integer crewId = crewResult.getId();
                if (crewId != null && crewResult.getId() > 0) {
                    for (Crew crew : crews) {
                        if (crew != null && crew.getId() == crewId) {
                            orderContentView.setListItemSelected(true);
                            OrderManager.getInstance().setSelectedCrew(crew);
                            crewsView.refreshSelection();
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

        // This check runs whether or not a crew matched above. The road event's id can never
        // reach the loop body, because the loop requires an id above zero, so this branch and the
        // selection are exclusive.
        if (!RoadEventsManager.getInstance().getRoadEventTypes().isEmpty()) {
            if ((crewResult != null) && Integer.valueOf(BaseMapView.ROAD_EVENT_MARKER_ID).equals(crewResult.getId()) && RoadEventsManager.getInstance().isEnabled()) {
                onRoadEventMarkerTapped(crewResult);
            }
        }
    }

    @Override
    protected void onInternetUnavailable() {
        // The chat goes offline and the offline dialog is shown unless already up.
        if (chatView != null) {
            chatView.setInternetAvailable(false);
        }
        if (!isOfflineDialogShown()) {
            showOfflineDialog();
        }
    }

    public void finishOrder() {
        // Saves the order id, logs and resets everything; new and auto search orders finish, a
        // restored one goes to the main screen first.
        saveOrderId();
        AnalyticsManager.getInstance().logOrderFinished();
        OrderManager.reset();
        RouteManager.getInstance().clear();
        UserManager.getInstance().setRestoreEnabled(true);

        if (!orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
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
    public void onChatReloadRequested() {
        // The chat is closed and put back before its messages are reloaded from OrderManager.
        closeChat();
        if (null != chatView) {
            replaceViewInLayout(bottomContainer, chatView);
            showChatView();
            chatView.setMessages(OrderManager.getInstance().getChatMessages());
        }
    }

    @Override
    public void openOrderPanel() {
        animateOrderPanel(createAnimationParams(null), () -> showOrderControlPanel());
    }

    public void showOrderedCrewWithDeparture() {
        hideWaitingState();
        if (mapView != null) {
            // While the chat is shown or the content view covers the map, the marker type is not
            // applied. It is only remembered in markersDisplayingType and interaction settings are
            // left unchanged.
            if (chatView.getDisplayState() == AccelerateOrderView.DisplayState.HIDDEN && !orderContentView.isMapOverlayShown()) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                touchableMapLayer.setMapUserInteractionEnabled(true);

                touchableMapLayer.setLongPressable(SettingsManager.getInstance().isLongPressEnabled());
                mapView.refresh();
            } else {
                markersDisplayingType = MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
            }
        }

        if (orderContentView != null) {
            orderContentView.refresh();
            if (orderContentView.getAnimatingState() != AnimatingState.SELECTION) {
                orderContentView.showOrderedState();
            }
        }
    }

    @Override
    public void updateChatCrewInfo() {
        // Chat crew info is updated only when the order has an assigned crew and the chat exists.
        // openChat then runs again with that crew.
        if (OrderManager.getInstance().hasAssignedCrew()) {
            if (chatView != null) {
                chatView.setCrewInfo(OrderManager.getInstance().getCrewInfo());
                openChat();
            }
        }
    }

    @Override
    public void closeChat() {
        // The order of steps matters: the map is locked and reset first, then the zoom held in
        // savedZoom is applied after resetCamera and refresh, so it is not overridden by the
        // reset.
        setPanelsShown(true);
        if (mapView != null) {
            touchableMapLayer.setMapUserInteractionEnabled(false);
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
            mapView.resetCamera();
            mapView.setShouldUseCoordinatesCorrection(true);
            mapView.refresh();
            mapView.setZoom(this.savedZoom);
        }
        showMap();
        bottomContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        touchArea.setVisibility(View.VISIBLE);
        if (chatView != null) {
            removeChildView(bottomContainer, this.chatView);
            removeChildView(bottomContainer, detailsPanel);
            detailsPanel.setDisplayState(AccelerateOrderView.DisplayState.HIDDEN);
        }

        OrderManager.getInstance().setActiveChat(null);
    }

    @Override
    public void toggleCrewsPanel(boolean visible) {
        // The cancel panel's display state is set after the animation ends.
        animateCrewsPanel(createAnimationParams(null), () -> setCrewsPanelVisible(visible));
    }

    @Override
    protected void onNetworkAvailable() {
        // Order updates are resubscribed before the network error is hidden. The chat reconnects
        // only if it was created.
        subscribeToOrderUpdates();
        observeOrders();
        hideNetworkError();

        if (this.chatView != null) {
            this.chatView.setInternetAvailable(true);
            this.chatView.reconnect();
        }
    }

    public void finishOrderAndExit() {
        // Ends tracking and moves to the finish screen.
        hideWaitingState();

        if (orderContentView != null) {
            this.orderContentView.setOrderState(null);
        }

        stopOrderTracking();
        FinishOrderActivity.start(this);
        finish();
    }

    @Override
    public void onBottomSheetReady() {
        // Marks the sheet ready for the next expand or collapse, attaches the drag animator and
        // anchors it: top when the layout is taller than 75% of the screen, else bottom. Example:
        // a 1600 px layout on a 2000 px screen is above 1500, so TOP.
        isInitialized = true;

        resetBackground();

        updateMapPadding();

        dragAnimator.attach(interceptableLayout);

        this.orderContentView.restoreLayout();
        this.orderContentView.updateHeight();

        if (interceptableLayout.getHeight() > (int) (ScreenUtils.getScreenHeight() * 0.75)) {
            dragAnimator.moveTo(PanelDragAnimator.Anchor.TOP);
        } else {
            dragAnimator.moveTo(PanelDragAnimator.Anchor.BOTTOM);
        }
    }

    public void showDepartureAddressWithCrews() {
        // Departure with crews keeps the map still; it is only stored while the chat or an overlay
        // is up.
        if (mapView != null) {
            if (chatView.getDisplayState() == AccelerateOrderView.DisplayState.HIDDEN && !this.orderContentView.isMapOverlayShown()) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                touchableMapLayer.setMapUserInteractionEnabled(false);
                touchableMapLayer.setLongPressable(false);
                mapView.refresh();
            } else {
                markersDisplayingType = MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only request 422 with RESULT_OK is handled; its intent is parsed as a deep link.
        if (resultCode == RESULT_OK && requestCode == 422) {
            handleIncomingIntent(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the topmost thing first: accelerate view, cancel panel, details, chat, then
        // the content's details or editor. With none of them, an order goes back through the base
        // class, and with no order the manager is reset and the screen finishes.
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();
        if (accelerateView.getDisplayState() == AccelerateOrderView.DisplayState.VISIBLE) {
            closeOrderStatus();
        } else if (cancelPanel.getDisplayState() == AccelerateOrderView.DisplayState.VISIBLE) {
            toggleCrewsPanel(false);
        } else if (detailsPanel.getDisplayState() == AccelerateOrderView.DisplayState.VISIBLE) {
            onMapCleared();
        } else if (chatView.getDisplayState() == AccelerateOrderView.DisplayState.VISIBLE) {
            hideChat();
        } else {
            if (orderContentView.isDetailsOpened()) {
                orderContentView.closeDetails();
            } else if (orderContentView.isEditingOrder()) {
                // Back leaves the editor, its pin and button, and drops what was not saved.
                orderManager.dropOrderWorkCopy();
                restoreSavedState();
                setActionButton(false, null);
                if (order != null && order.getOrderId() != null) {
                    animateToStatus(createAnimationParams(null), null);
                } else {
                    collapseOrderPanel(null);
                }
            } else {
                if (order != null) {
                    // The base class's backPressedAction is set before it handles back.
                    backPressedAction = orderManager::prepareBackNavigation;
                    super.onBackPressed();
                } else {
                    OrderManager.reset();
                    finish();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The mode is resolved before the layout, the views are found before subscriptions use
        // them, and with no mode the screen stops at the launch dialog. The rest builds the
        // panels, map and content, sets the touch listeners and the starting state.
        super.onCreate(savedInstanceState);

        setMenuScreen(MenuActivity.Screen.SELECT_CREW_ACTIVITY);

        resolveOrderMode();

        setContentLayout(R.layout.activity_select_crew);

        bindViews();

        initAnimators();

        subscribeToCrews();
        subscribeCrewsUpdates();

        observeOrders();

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
        // disposables is cleared before the views and the map are released.
        disposables.clear();
        clearRefreshCallback();
        if (this.orderContentView != null) {
            this.orderContentView.release();
        }

        if (mapView != null) {
            mapView.release();
            mapView = null;
        }

        if (chatView != null) {
            chatView.release();
        }

        Glide.get(this).clearMemory();

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent's link is the one the referral warning reads.
        setIntent(intent);

        // Recreates when OrderManager asks for it.
        if (OrderManager.getInstance().isRecreateRequired()) {
            recreate();
        }

        showReferralWarning();
        updateChatVisibility();
    }

    @Override
    protected void onPause() {
        // Map hidden, network watch stopped, crew updates disposed, and payment snackbars held
        // back until resume.
        pauseMapAnimations();
        hideMap();
        stopNetworkMonitoring();
        cancelCrewsUpdates();

        this.isCrewsUpdating = true;
        hideSoftKeyboard();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The map hidden while the screen was paused shows again.
        if (mapView != null) {
            mapView.setMapVisible(true);
        }

        // With no mode only the map shows again.
        if (orderMode != null) {
            resumeOrderUpdates();
            updateMenu();
            startNetworkMonitoring();
            updateOrderBadge();
        }

        this.isCrewsUpdating = false;

        // Schedules the one-second payment check.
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
        // Keeps the soft keyboard hidden.
        final Window window = getWindow();

        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    public void closeAfterOrderReset() {
        // Resets order and payment; new and auto search orders finish, a restored one goes to the
        // main screen first.
        OrderManager.reset();

        saveOrderId();
        PaymentManager.getInstance().clear();

        if (!this.orderMode.equals(OrderMode.CREATING_NEW_ORDER)
                && !this.orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            if (this.orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
                OrderManager.getInstance().setSelectedCrew(null);
                MainActivity.start(this);
                finish();
            }
        } else {
            finish();
        }

        stopOrderTracking();
        this.crewSelected = false;
    }

    @Override
    public void onLayoutChanged() {
        // When the accelerate view is open and the order lacks details, the sizes are stored (the
        // content's only outside editing) and the panel is collapsed or expanded from its current
        // state.
        if (accelerateView != null && accelerateView.isOpened() && isOrderMissingDetails()) {
            this.containerHeight = bottomContainer.getHeight();
            if (!this.orderContentView.isEditorFullScreen() && !this.orderContentView.isEditingOrder()) {
                this.contentHeight = this.interceptableLayout.getHeight();
            }

            if (this.accelerateView.isExpanded()) {
                showAnimatedPanel(createAnimationParams(null), () -> collapseInterceptedPanels());
            } else {
                hideAnimatedPanel(createAnimationParams(null), () -> expandInterceptedPanels());
            }
        }
    }

    @Override
    public void setMapInteractive(boolean interactive) {
        // Only stores the flag in isCrewsPanelAllowed; no view is changed here.
        isCrewsPanelAllowed = interactive;
    }

    public void loadOrderAndHandle() {
        // Creates the order after loading any Google Pay transaction, handles the response half a
        // second later on the main thread, then refreshes the order state; errors go to
        // onOrderSendError.
        disableActionButton();

        Disposable disposable = loadGpayTransaction().flatMap(transaction -> OrderManager.getInstance().createOrder().subscribeOn(Schedulers.io()))
                .delay(500L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .doOnSuccess(response -> handleCreateOrderResponse(response))
                .observeOn(AndroidSchedulers.mainThread()).flatMap(response -> createOrderObservable(response))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this::onOrderCreated, this::onRetryError);
        this.disposables.add(disposable);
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
                startActivity(Intent.makeRestartActivityTask(launchIntent.getComponent()));
                // exit(0) ends the process right after the restart is started.
                Runtime.getRuntime().exit(0);
            }
        }
    }

    public void loadCrews() {
        // Sets the updating flag, checks availability and handles the answer two seconds later on
        // the main thread.
        this.isCrewListUpdating = true;
        this.isCrewSelectionActive = false;

        final Disposable disposable = OrderManager.getInstance().checkCrewAvailability().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .delay(2000L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe(this::onCrewStateLoaded, this::onCrewStateError);
        this.disposables.add(disposable);
    }

    public void disableActionButton() {
        this.orderControlView.setEnabled(false);
    }

    public void loadOrderForUpdate() {
        // Like loadOrderAndHandle, but the response goes to onOrderCreatingResponse and then the
        // payment check; errors go to handleOrderError.
        this.isCrewListUpdating = true;
        disableActionButton();

        Disposable disposable = loadGpayTransaction().flatMap(transaction -> OrderManager.getInstance().createOrder().subscribeOn(Schedulers.io()))
                .delay(500L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(response -> handleUpdateOrderResponse(response))
                .subscribeOn(Schedulers.io()).flatMap(response -> loadCrewsForOrder(response))
                .observeOn(AndroidSchedulers.mainThread()).subscribe(value -> {
                }, this::onOrderUpdateError);
        this.disposables.add(disposable);
    }

    @Override
    public void setActionButtonText(String text) {
        this.actionButton.setText(text);
    }

    @Override
    public void setMainContainerDraggingState(boolean dragging) {
        this.interceptableLayout.setInterceptable(dragging);
    }

    public void showOrderUpdating() {
        // Shows the ordered crew with departure, closes the cancel panel unless pinned, and shows
        // updating for a created order.
        hideWaitingState();

        if (mapView != null) {
            if (chatView.getDisplayState() == AccelerateOrderView.DisplayState.HIDDEN && !this.orderContentView.isMapOverlayShown()) {
                touchableMapLayer.setMapUserInteractionEnabled(true);

                touchableMapLayer.setLongPressable(SettingsManager.getInstance().isLongPressEnabled());
                mapView.setMarkersDisplayingType(MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                mapView.refresh();
            } else {
                markersDisplayingType = MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
            }
        }

        if (cancelPanel != null && cancelPanel.getDisplayState() == AccelerateOrderView.DisplayState.VISIBLE
                && !OrderManager.getInstance().isCrewsPanelPinned()) {
            toggleCrewsPanel(false);
        }

        final Order order = OrderManager.getInstance().getCurrentOrder();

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
        // Geocoding is done: the button is enabled and the pin refreshes after its animation.
        pinView.setGeocodeInProgress(false);
        actionButton.setEnabled(true);

        if (pinView.isAnimating()) {
            pinView.doAfterAnimation(() -> updatePinState());
        }
    }

    public void exitAfterCheckingCanceled() {
        // A restored order returns to the main screen; any other just finishes.
        stopOrderTracking();
        PaymentManager.getInstance().clear();

        if (!orderMode.equals(OrderMode.CREATING_NEW_ORDER)
                && orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            OrderManager.getInstance().setSelectedCrew(null);

            MainActivity.start(this);
        }

        finish();
    }

    @Override
    public void onCurrentLocationNeeded() {
        if (this.detailsPanel.getWorkMode() == DetailsPanel.WorkMode.DRIVER_LOCATION) {
            if (this.mapView != null) {
                this.mapView.setMapVisible(true);
                this.mapView.setMarkersDisplayingType(MarkersDisplayingType.DRIVER_LOCATION);
                this.mapView.refresh();
            }
            // The panel and the camera take the driver's position as the order's updates bring it.
            Crew driver = OrderManager.getInstance().getTrackedCrew();
            if (driver != null) {
                this.detailsPanel.setLocation(driver.getLocation());
                updateDriverLocation(driver.getLocation());
            }
            this.detailsPanel.setDriverTracking(driver != null);
        } else {
            // Outside driver mode the client's own location is asked for.
            this.detailsPanel.setDriverTracking(false);
            requestCurrentLocation(location -> onCurrentLocationReceived(location), true);
        }
    }

    public void cancelOrderAndExit() {
        stopOrderTracking();

        saveOrderId();
        hideWaitingState();
        AnalyticsManager.getInstance().onOrderCancelled();
        OrderManager.reset();
        PaymentManager.getInstance().clear();

        // Same mode rule as exitAfterCheckingCanceled: MainActivity is started only when
        // restoring an existing order.
        if (!orderMode.equals(OrderMode.CREATING_NEW_ORDER)
                && orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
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
            // The current marker type is stored in markersDisplayingType before switching to
            // ORDER_EDIT, so the type shown before editing is not lost.
            this.markersDisplayingType = this.mapView.getMarkersDisplayingType();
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

        // The pin and its confirm action appear after the drag animation.
        this.dragAnimator.animate(createAnimationParams(null), createDelayedAction(selectWhereOrderOnMap));
    }

    public void exitToMainAndClear() {
        // Stops updates, drops the selected crew and returns to the main screen.
        stopOrderTracking();
        OrderManager.getInstance().setSelectedCrew(null);

        MainActivity.start(this);
        finish();
    }

    public void showArrivalAddressWithCrews() {
        // The camera is fitted except on the first launch.
        hideWaitingState();

        if (!this.firstLaunch) {
            initArrivalState();
        }
        if (orderContentView != null) {
            if (cancelPanel != null && cancelPanel.getDisplayState() == AccelerateOrderView.DisplayState.VISIBLE) {
                toggleCrewsPanel(false);
            }

            orderContentView.showArrivalState();
        }
        if (mapView != null) {
            if (areAllPanelsIdle()) {
                mapView.setBottomPadding(getBottomInsetHeight());
            }

            if (chatView.getDisplayState() == AccelerateOrderView.DisplayState.HIDDEN && !this.orderContentView.isMapOverlayShown()) {
                touchableMapLayer.setMapUserInteractionEnabled(true);

                touchableMapLayer.setLongPressable(SettingsManager.getInstance().isLongPressEnabled());
                mapView.setMarkersDisplayingType(MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS);
                mapView.refresh();
            } else {
                markersDisplayingType = MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS;
            }
        }
    }

    @Override
    public void onCrewSelected(Crew crew) {
        // Stores the crew picked in the list and redraws the map.
        OrderManager.getInstance().setSelectedCrew(crew);
        orderContentView.setListItemSelected(true);
        if (mapView != null) {
            mapView.refresh();
        }
    }

    public void useCurrentLocation() {
        // The camera follows the client's location only while a crew is tracked.
        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(true);
        }

        requestCurrentLocation(location -> updateDriverLocation(location), true);
    }

    public void finishOrder2() {
        hideWaitingState();

        if (this.orderContentView != null) {
            this.orderContentView.setOrderState(null);
        }

        stopOrderTracking();
        FinishOrderActivity.start(this);
        finish();
    }

    public void requestCrewsUpdate() {
        // The map refreshes its crews at its next update.
        if (mapView != null) {
            mapView.setNeedToUpdateCrews(true);
        }
    }

    public void resetCrewsSelection() {
        // The map's selected crew is cleared only when the mode is applied now.
        this.isCrewSelectionActive = false;
        hideWaitingState();

        if (mapView != null) {
            if (chatView.getDisplayState() == AccelerateOrderView.DisplayState.HIDDEN && !this.orderContentView.isMapOverlayShown()) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                touchableMapLayer.setMapUserInteractionEnabled(false);
                touchableMapLayer.setLongPressable(false);
                mapView.clearSelectedCrew();
                mapView.refresh();
            } else {
                markersDisplayingType = MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    public void showAvailableCrewsSelection() {
        // The selection UI is built only after a transition from CREW_UNAVAILABLE; any other
        // previous state returns at once. previousOrderStateType must be non-null here.
        if (!this.previousOrderStateType.equals(OrderStateType.CREW_UNAVAILABLE)) {
            return;
        }

        if (this.orderContentView != null) {
            this.orderContentView.setOrderState(OrderState.SELECTING_AVAILABLE_CREW);
            this.orderContentView.showCrewsTabs();

            if (!isCrewSelectionActive) {
                this.isCrewSelectionActive = true;
                this.isCrewListUpdating = false;

                this.orderContentView.resetCrewsList();
                this.orderContentView.setCurrentTabsState(ListTab.NEAREST);
                CrewsManager.getInstance().setCrewChosen(false);

                this.orderContentView.setListItemSelected(false);

                setMapInteractive(true);

                if (crewsView != null) {
                    addChildView(R.id.select_crew_activity_bottom_container, crewsView);
                }

                List<Crew> crewsList = CrewsManager.getInstance().getCrews();

                if (crewsList != null && !crewsList.isEmpty()) {
                    if (!CrewsManager.getInstance().hasSelectedCrew()) {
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
            if (chatView.getDisplayState() == AccelerateOrderView.DisplayState.HIDDEN && !this.orderContentView.isMapOverlayShown()) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                touchableMapLayer.setMapUserInteractionEnabled(true);

                touchableMapLayer.setLongPressable(SettingsManager.getInstance().isLongPressEnabled());
                mapView.refresh();
            } else {
                markersDisplayingType = MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    /**
     * While a panel is dragged, the dim background shows over the map under it.
     */
    private void addOverlay(OrderContentView view) {
        showPlaceholderView();
    }

    private void removeOverlay(InterceptableFrameLayout layout, OrderContentView view) {
        resetContentViews(layout, view);
        hidePlaceholderView();
    }

    private void resetContentViews(InterceptableFrameLayout layout, OrderContentView view) {
        attachView(layout, view);
    }

    private void hideAllPanels() {
        chatView.setDisplayState(AccelerateOrderView.DisplayState.HIDDEN);
        detailsPanel.setDisplayState(AccelerateOrderView.DisplayState.HIDDEN);
        hidePlaceholderView();
    }

    private void animateChatHide(DragState params, AnimationCallback.OnEnd callback) {
        animateCollapseTransition(params, callback);
    }

    private void animateCrewsPanel(DragState params, AnimationCallback.OnEnd callback) {
        dragAnimator.animate(params, callback);
    }

    private void animateOrderPanel(DragState params, AnimationCallback.OnEnd callback) {
        animateBottomBlockExpand(params, callback);
    }

    private void animateToCrewsList(DragState params, AnimationCallback.OnEnd callback) {
        animateToSelection(params, callback);
    }

    private void showAnimatedPanel(DragState params, AnimationCallback.OnEnd callback) {
        animateStatusExpand(params, callback);
    }

    private void hideAnimatedPanel(DragState params, AnimationCallback.OnEnd callback) {
        animateCollapseTransition(params, callback);
    }

    private void startChatExpandAnimation(DragState params, AnimationCallback.OnEnd callback) {
        animateChatToFullscreen(params, callback);
    }

    private void applyConstraintsForMode() {
        resetMainContainerConstraints();
    }

    private void attachOrderControl() {
        attachPanel(bottomContainer, orderControlView);
    }

    private void clearAndShowMainContainer() {
        clearBottomSheetContainer();
        showOrderControls();
    }

    private void collapseToStatusState() {
        orderContentView.setAnimatingContainerState(AnimatingState.STATUS);
        applyConstraintsForMode();
    }

    private void collapseInterceptedPanels() {
        collapseOrderAnimated();
    }

    private void showBottomView() {
        showBottomPanel();
    }

    private void hideOrderContent() {
        orderContentView.setVisibility(View.GONE);
    }

    private void hideOrderContentAndDetails() {
        hideOrderContent();
        hideDetailContainer();
    }

    private void hideOrderPanel() {
        hideOrderViews();
    }

    private void hideChatView() {
        removeChildView(bottomContainer, chatView);
    }

    private void closeChatView() {
        onChatClosed();
    }

    private void hideChat() {
        onChatClosed();
    }

    private void showChatPanel() {
        openChat();
    }

    private void expandChatToFullscreen() {
        expandToFullScreenChat();
    }

    private void onChatExpandStarted() {
        hideMenuViews();
    }

    private void onChatExpandFinished() {
        revealChatView();
    }

    private void onChatHideFinished() {
        restoreMainPanels();
    }

    private void setControlsVisible(boolean visible) {
        orderControlView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setPanelsShown(boolean shown) {
        interceptableLayout.setVisibility(shown ? View.VISIBLE : View.GONE);
        bottomContainer.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    private void setCrewsPanelVisible(boolean visible) {
        cancelPanel.setDisplayState(visible ? AccelerateOrderView.DisplayState.VISIBLE : AccelerateOrderView.DisplayState.HIDDEN);
    }

    private void showOrderControlPanel() {
        showOrderPanels();
    }

    private void showAutoSearchPanel() {
        showAutoSearchState();
    }

    private void updateChatOrder(Order order) {
        chatView.setCreatedOrder(order);
    }

    /**
     * The chat's messages and its unread counter follow the update clock.
     */
    private void startChatUpdates() {
        disposables.add(UpdateManager.getInstance().ticks()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> {
                    chatView.setMessages(OrderManager.getInstance().getChatMessages());
                    updateChatIcon(false);
                    updateMessageCounter(false);
                }, ErrorLogger.getInstance()::logError));
    }

    private void dispatchTouchToDraggable(MotionEvent event) {
        draggableContainer.dispatchTouchEvent(event);
    }

    /**
     * A tap on the map while it takes no gestures acts as a tap on the dim background.
     */
    private void dispatchTouchToPanel(MotionEvent event) {
        touchArea.dispatchTouchEvent(event);
    }

    private boolean canExpand(boolean fullyExpand) {
        return canExpandSheet(fullyExpand);
    }

    private boolean canCollapse(boolean fully) {
        return shouldResetScroll(fully);
    }

    private boolean isContentScrollable(boolean fully) {
        return canExpandSheet(fully);
    }

    private boolean shouldCollapseDraggable(boolean fully) {
        return shouldResetScroll(fully);
    }

    private boolean canDragSheet() {
        return isSheetMoving();
    }

    private boolean isTapNearby(float y, float x) {
        return isTapGesture(x, y);
    }

    private boolean isMapLocationDetected() {
        return OrderManager.getInstance().getDeparturePoint() != null;
    }

    private boolean isPanelTouchEnabled() {
        return !isOrderSending && !isAccelerating;
    }

    private void hideAccelerateView() {
        animateAccelerateCollapse(createAnimationParams(null), () -> onAccelerateHidden());
    }

    private void prepareAccelerateView() {
        attachPanel(interceptableLayout, accelerateView);
        showOrderStatusView();
    }

    private void onAccelerateAnimationStart() {
        isAccelerating = true;
        addOverlay(orderContentView);
    }

    private void onAccelerateAnimationEnd() {
        expandOrderPanel();
    }

    private void onAccelerateViewHidden() {
        hideOrderStatusView();
    }

    /**
     * The cancel panel fades and leaves the content; with notifyCancel the cancel goes on once it
     * is gone.
     */
    private void hideCancelPanel(boolean notifyCancel) {
        DragState params = createAnimationParams(null);
        cancelPanel.setDisplayState(AccelerateOrderView.DisplayState.HIDDEN);
        removeChildView(interceptableLayout, cancelPanel);
        animateCollapseTransition(params, notifyCancel ? () -> onCancelClick() : null);
    }

    private void onCancelClick() {
        applyCancelState(getCancelStateType());
    }

    private AnimationCallback.OnEnd createAnimationCallback() {
        return () -> clearCrewSelection();
    }

    private void onSelectionCollapseEnd() {
        hidePlaceholderView();
    }

    private void onSelectionShown(AnimationCallback.OnEnd callback) {
        onSelectionRestored(callback);
    }

    private void onStatusCollapseEnd() {
        hidePlaceholderView();
    }

    private void onStatusAnimationEnd() {
        orderContentView.setAnimatingContainerState(AnimatingState.STATUS);
    }

    private void onStatusShown(AnimationCallback.OnEnd callback) {
        runOnCrewStatusAnimationEnd(callback);
    }

    /**
     * Once a crew is assigned, the controls keep the order's stage.
     */
    private void showCheckingCrewAvailability() {
        if (!OrderManager.getInstance().hasAssignedCrew()) {
            orderControlView.showCheckingAvailability(isCrewStateChanged());
        }
    }

    private void showUpdatingOrderState() {
        showOrderProgressState();
    }

    private void updateStatusViews() {
        orderContentView.showStatusState();
        orderControlView.showOrderState(isCrewStateChanged());
    }

    private boolean isCrewStateChanged() {
        return hasStateChanged();
    }

    private void updateControls() {
        updateOrderControls();
    }

    private void updateUi() {
        refreshOrderUi();
        orderControlView.showCrewAssigned(isCrewStateChanged());
    }

    private void showDefaultOrderState() {
        refreshOrderUi();
    }

    private void onCrewAssigned() {
        handleOrderUpdate();
    }

    private void onCrewAvailable() {
        showAvailableCrewsSelection();
    }

    private void onOrderFailed() {
        closeAfterOrderReset();
    }

    private void onOrderReleased() {
        exitAfterCheckingCanceled();
    }

    /**
     * A queued order is offered to be sped up, once while it stays queued.
     */
    private void onOrderInQueue() {
        if (accelerateView.getDisplayState() != AccelerateOrderView.DisplayState.VISIBLE) {
            showAccelerateView(createAnimationParams(null), null);
        }
    }

    private void onPayTypeDefined() {
        checkOnlinePayment();
    }

    private void onOrderCompleted() {
        onOrderFinished();
    }

    private void onOrderAborted() {
        onOrderRejected();
    }

    private void onOrderCancelled() {
        onOrderCanceled();
    }

    private void onOrderFinishedUi() {
        hideOrderViews();
    }

    private void onOrderStateTypeChanged() {
        updateOrderControls();
    }

    private void onOrderInfoReceived() {
        showOrderedCrewWithDeparture();
    }

    private void notifyCrewAssigned() {
        logCrewAssignedEvent();
    }

    private void notifyMovingToSourceAddress() {
        notifyOrderMovingToDeparture();
    }

    private void logCrewOnWayEvent() {
        logCrewOnTheWayEvent();
    }

    private void showOrderState(OrderStateType state) {
        setCrewState(state);
        handleOrderState();
    }

    private void onOrderStateRetry() {
        updateOrderState(OrderManager.getInstance().getCurrentOrder());
    }

    private void checkOrderAfterDelay() {
        checkOnlinePayment();
    }

    private void startDelayedTimer() {
        scheduleDelayedCheck();
    }

    private void startAutoRefreshTimer() {
        scheduleAutoRefresh();
    }

    private void stopTimers() {
        disposeTimer();
        clearRefreshCallback();
    }

    private void cancelStatusSubscription() {
        disposeOrderUpdates();
    }

    private void cancelCrewsUpdates() {
        disposeCrewsUpdates();
    }

    private void cancelInteractionTimeout() {
        if (interactionTimeoutDisposable != null && !interactionTimeoutDisposable.isDisposed()) {
            interactionTimeoutDisposable.dispose();
        }
    }

    private void reregisterObserversState() {
        subscribeToOrderUpdates();
    }

    /**
     * The order and state last handled, with the screen's state it left.
     */
    private String handledOrderKey;

    private Disposable ordersSubscription;

    /**
     * Each change of the current order as the server has it moves the screen's state. A state
     * handled that the screen still shows is not handled again: handling it restarts the updates,
     * which would fetch it again at once. A fetch that fails for want of the network ends the
     * updates until the network is back.
     */
    private void observeOrders() {
        if (ordersSubscription != null && !ordersSubscription.isDisposed()) {
            return;
        }
        disposables.add(ordersSubscription = OrderManager.getInstance().observeOrder()
                .retry(this::shouldRetryOrderUpdates)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(order -> {
                    // The key joins id, state and type, for example 12 + crew_at_place +
                    // CREW_ARRIVED_TO_DEPARTURE_ADDRESS; it is rebuilt after updateOrderState, so
                    // the stored key carries the new type.
                    if (!(order.getId() + order.getState() + currentOrderStateType).equals(handledOrderKey)) {
                        updateOrderState(order);
                        handledOrderKey = order.getId() + order.getState() + currentOrderStateType;
                        orderControlView.updateCancelAvailability(isCancelAvailable());
                    }
                }, ErrorLogger.getInstance()::logError));
    }

    private void subscribeCrewsUpdates() {
        subscribeToRealtimeUpdates();
        subscribeToOrderEvents();
    }

    private void resumeOrderUpdates() {
        subscribeToOrderUpdates();
    }

    private void onOrdersLoaded(List<?> crews) throws Exception {
        refreshOrdersList(crews);
        crewsView.refreshSelection();
    }

    /**
     * The flag is not used; the map refreshes its crews.
     */
    private void requestCrews(boolean force) {
        mapView.setNeedToUpdateCrews(true);
    }

    private void requestCrewPositions(boolean force) {
        mapView.startMarkersUpdates();
    }

    private void updateCrewMarkers() {
        mapView.updateMarkers();
    }

    private void getAvailableCrews() {
        loadCrews();
    }

    private void refreshOrder() {
        subscribeCrewsCheck();
    }

    private void onCrewStateLoaded(Boolean available) throws Exception {
        onAvailabilityChecked(available);
    }

    private void onCrewStateError(Throwable error) throws Exception {
        onCrewsError(error);
    }

    private void requestOrderState() {
        subscribeToOrderStatus();
    }

    private void clearCrewSelection() {
        crewsView.setSelectionMode(false);
        OrderManager.getInstance().clearSelectedCrew();
    }

    private void removeSelectedCrew() {
        removeSelectedCrewAvailability();
    }

    private boolean hasActiveOrderState() {
        return OrderManager.getInstance().isOrderActive();
    }

    private boolean isAnyOrderActive() {
        return OrderManager.getInstance().getActiveOrdersCount() > 0;
    }

    private boolean isNewOrderPending() {
        return OrderManager.getInstance().getCurrentOrder() == null;
    }

    private boolean isSpecialTransportEnabled() {
        return SpecialTransportManager.getInstance().getOrdersCount() > 0;
    }

    private boolean isCancelAvailable() {
        return OrderManager.getInstance().canCancelOrder();
    }

    private boolean isPreliminaryInfoNeeded() {
        return !OrderManager.getInstance().isOrderCreated();
    }

    private boolean isScreenClosing() {
        return isFinishing();
    }

    private boolean hasOrderError() {
        return hasOrderErrors();
    }

    private boolean canAccelerateOrder() {
        return accelerateView.getLastAccelerationValue() > 0;
    }

    private boolean hasBottomPanel() {
        return bottomContainer.getVisibility() == View.VISIBLE;
    }

    private int getMapBottomPadding() {
        return computeBottomPadding();
    }

    private int getPanelHeightForState() {
        return getCollapsedPanelHeight();
    }

    private OrderStateType getCancelReason() {
        return getCancelStateType();
    }

    /**
     * The phone the driver is called on: the assigned crew's.
     */
    private String getSelectedCrewPhone() {
        Crew crew = getOrderCrew();
        return crew != null ? crew.getPhone() : null;
    }

    private String buildOrderStateName() {
        return getCurrentOrderStatus();
    }

    /**
     * All three retry predicates share isRetryableError.
     */
    private boolean shouldRetryOrderUpdates(Throwable error) throws Exception {
        return isRetryableError(error);
    }

    private boolean handleLoadingError(Throwable error) throws Exception {
        return isRetryableError(error);
    }

    private boolean onRequestError(Throwable error) throws Exception {
        return isRetryableError(error);
    }

    /**
     * Any IOException counts as a network error.
     */
    private boolean isNetworkError(Throwable error) {
        return error instanceof IOException;
    }

    /**
     * Completion of the refresh maps to true.
     */
    private Single<Boolean> loadOrderState() {
        return OrderManager.getInstance().refreshOrderState().toSingleDefault(true);
    }

    private SingleSource<Boolean> createOrderObservable(OrderForCreatingResponse response) throws Exception {
        return afterOrderCreated(response);
    }

    private SingleSource<Boolean> loadCrewsForOrder(OrderForCreatingResponse response) throws Exception {
        return createOrderCreatedObservable(response);
    }

    private void handleUpdateOrderResponse(OrderForCreatingResponse response) {
        onOrderCreatingResponse(response);
    }

    private void onOrderCreated(Object result) {
        onOrderCreated();
    }

    /**
     * Once created, the order is followed from the server and its payment is checked; the order
     * button and the crews' tabs go.
     */
    private void onOrderCreated() {
        actionButton.setVisibility(View.GONE);
        setTabLayoutVisible(false);
        OrderManager.getInstance().startOrderTracking();
        subscribeToOrderStatus();
        checkOnlinePayment();
    }

    private void showOrderCreatedNotification() throws Exception {
        onOrderControlUpdated();
        showOrderProgressState();
    }

    private void onOrderRequestError(Throwable error) {
        handleCrewAvailabilityCheck(error);
    }

    private void onOrderUpdateError(Throwable error) throws Exception {
        handleOrderError(error);
    }

    private void onRetryError(Throwable error) throws Exception {
        onOrderSendError(error);
    }

    private void onOrderActionError(OrderControlView.ErrorCallback callback, Throwable error) throws Exception {
        finishOrderModeWithCancel(callback, error);
    }

    /**
     * The callback is used without a null check, so callers must pass one.
     */
    private void cancelOrderFlow(OrderControlView.SuccessCallback callback) {
        callback.onSuccess();
        onOrderCreated();
    }

    /**
     * Google Pay holds the order's sum; without it there is nothing to hold.
     */
    private Completable buildGpayCompletable() {
        return loadGpayTransaction().ignoreElement();
    }

    private void handleOrderStateUpdate(boolean addressesChanged, OrderManager orderManager, Order order) throws Exception {
        onOrderStateReceived(false, orderManager, orderManager.getOrderInfo().getStateResult());
        orderContentView.setOrderUpdating(false);
    }

    private void onPaymentChecked(Boolean available) {
        handlePaymentAuth(PaymentManager.getInstance().getCardAuthInfo());
        checkPaymentStatusChanged();
    }

    /**
     * A failed check ends nothing: it is logged and made again.
     */
    private void onPaymentCheckError(Throwable error) {
        ErrorLogger.getInstance().logError(error);
        scheduleDelayedCheck();
    }

    private void requestPaymentCheck() {
        checkOnlinePayment();
    }

    private void reloadPaymentMethods() {
        disposables.add(PaymentManager.getInstance().checkPaymentAvailable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(available -> {}, ErrorLogger.getInstance()::logError));
    }

    private void clearPaymentData() {
        PaymentManager.getInstance().clear();
    }

    private void onPaymentTypeChangedActionClick(View view) {
        hideErrorSnackbar(view);
        requestPaymentCheck();
    }

    private void onHoldSuccessActionClick(View view) {
        hideInfoSnackbar(view);
    }

    private void retryOrderAfterRefill() {
        startWithListener(this, pendingHistoryCallback);
    }

    /**
     * The server is asked to put the client through to the driver.
     */
    private void requestDriverCall() {
        disposables.add(OrderManager.getInstance().requestCall()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showCallRequestSentToast, this::handleNoPhoneError));
    }

    /**
     * Closes the order on the server: one not confirmed or still going is refused, one that is
     * over is closed.
     */
    private void closeOrder(Action onSuccess, Consumer<Throwable> onError) {
        OrderManager orderManager = OrderManager.getInstance();
        // Not confirmed or still active means reject; confirmed and no longer active means close.
        boolean going = !orderManager.isOrderConfirmed() || orderManager.isOrderActive();
        disposables.add((going ? orderManager.rejectOrder() : orderManager.closeOrder())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess, onError));
    }

    private void resetOrder() {
        OrderManager.getInstance().clearSelectedCrew();
        OrderManager.getInstance().clearPreliminaryInfo();
    }

    private void hideProgress() {
        orderControlView.hideProgress();
    }

    private void onOrderCancelSuccess() {
        openMainScreen();
    }

    private void onOrderCancelError(Throwable error) {
        showOrderCancelError(error);
    }

    private void onOrderRejectSuccess() {
        openMainScreen();
    }

    private void onOrderRejectError(Throwable error) {
        showOrderCancelError(error);
    }

    private void onOrderCloseSuccess() {
        openMainScreen();
    }

    private void onOrderCloseError(Throwable error) throws Exception {
        onFinishOrderError(error);
    }

    /**
     * Once the server cancelled the order, the screen leaves as the cancel's kind says.
     */
    private void resetOrderControl() {
        orderControlView.showCancelledState();
        handleCancelState();
    }

    private void finishOrderFlow() {
        closeAfterOrderReset();
    }

    private void onCheckingCanceled() {
        exitAfterCheckingCanceled();
    }

    private void onCancelConfirmed() {
        onOrderCanceled();
    }

    private void stopOrderFlow() {
        onChatClosed();
    }

    private void resumeOrderFlow() {
        openMainScreen();
    }

    private void clearOrderSession() {
        AnalyticsManager.getInstance().resetOrderSession();
    }

    private void clearCallbacks() {
        clearOrdersHistoryListener();
    }

    private void prepareForExit() {
        stopTimers();
        OrderManager.getInstance().stopOrderUpdates();
        clearCallbacks();
    }

    private void cleanupBeforeExit() {
        prepareForExit();
    }

    private void exitToMain() {
        exitToMainAndClear();
    }

    private void closeOrderScreen() {
        onBackPressed();
    }

    private void closeOrderStatus() {
        hideAccelerateView();
    }

    private void stopOrderTracking() {
        OrderManager.getInstance().stopOrderUpdates();
    }

    private void saveOrderId() {
        updateOrderStatusForEdit();
    }

    private void saveOrderDraft() {
        markOrderDraftChanged();
    }

    /**
     * The draft's cost is calculated again from what it now holds.
     */
    private void onOrderDraftChanged() {
        needPreliminaryInfoReload = true;
        startPreliminaryCalculation(OrderManager.getInstance().getOrderRequest());
    }

    @Override
    public void onOrderOptionRequested(int option) {
        // Comment, promo code and payment method each open their dialog; any other id opens tips.
        if (option == R.id.order_content_comment) {
            AddCommentDialog dialog = new AddCommentDialog();
            dialog.setCommentListener(this);
            dialog.showSafely(getSupportFragmentManager(), "ADD_COMMENT_DIALOG_TAG", this);
        } else if (option == R.id.order_content_promo) {
            promoCodeDialog = new PromoCodeDialog();
            promoCodeDialog.setListener(this);
            promoCodeDialog.showSafely(getSupportFragmentManager(), "PROMO_CODE_DIALOG_TAG", this);
        } else if (option == R.id.order_content_payment) {
            PaymentMethodDialog dialog = new PaymentMethodDialog();
            dialog.setCallback(this);
            dialog.showSafely(getSupportFragmentManager(), "PAYMENT_METHOD_DIALOG_TAG", this);
        } else {
            tipsDialog = new TipsDialog();
            tipsDialog.setListener(this);
            tipsDialog.showSafely(getSupportFragmentManager(), "TIPS_DIALOG_TAG", this);
        }
    }

    @Override
    public void onCommentEntered(String comment) {
        OrderManager.getInstance().getOrderDraft().setComment(comment);
        markOrderDraftChanged();
    }

    @Override
    public void onInputEntered(InputDialog dialog, String text) {
        if (dialog == promoCodeDialog) {
            PromoCodeDialog promo = promoCodeDialog;
            disposables.add(OrderManager.getInstance().applyPromoCode(text)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(description -> {
                        promo.dismiss();
                        markOrderDraftChanged();
                    }, error -> {
                        // The server answers 107 for a code it does not know.
                        promo.refuse(getString("107".equals(error.getMessage())
                                ? R.string.promo_code_unknown : R.string.no_connection));
                    }));
            return;
        } else if (dialog == tipsDialog) {
            // Tips text is parsed as a double, so non-numeric text throws.
            OrderManager.getInstance().getOrderDraft().setTips(Double.parseDouble(text));
        }
        markOrderDraftChanged();
    }

    @Override
    public void onPaymentMethodSelected(String paymentMethod) {
        OrderManager.getInstance().getOrderDraft().setPaymentMethod(paymentMethod);
        markOrderDraftChanged();
    }

    private void showRatingScreen() {
        RateTripDialog dialog = new RateTripDialog();
        dialog.setListener(this);
        dialog.setCancelable(false);
        dialog.showSafely(getSupportFragmentManager(), "RATE_TRIP_DIALOG_TAG", this);
    }

    private void onPreOrderSelected(OrderStateType state) {
        applyOrderState(state);
    }

    private void showSelectedCrewDialog(OrderStateType state) {
        showPreOrderDialog(state);
    }

    private void showWarning(String message) {
        showMessageDialog(message, null);
    }

    private void showMessageDialog(String message, Runnable onClose) {
        MessageDialog dialog = new MessageDialog();
        dialog.setMessage(message);
        dialog.setOnButtonClickListener(onClose);
        dialog.showSafely(getSupportFragmentManager(), null, this);
    }

    private void showErrorDialog(String message, Runnable onClose) {
        MessageDialog dialog = new MessageDialog();
        dialog.setTitle(getString(R.string.dialog_alert_title));
        dialog.setMessage(message);
        dialog.setOnButtonClickListener(onClose);
        dialog.showSafely(getSupportFragmentManager(), null, this);
    }

    private void showOrderErrorDialog() {
        showCreateOrderError();
    }

    private void showOrderFailure() {
        showOrderErrorDialog();
    }

    private void showOrderRejectedDialog(String message) {
        showErrorDialog(message, null);
    }

    private void showBlockedDialog() {
        showErrorDialog(getString(R.string.select_crew_order_blocked), this::exitToMain);
    }

    /**
     * The warning's positive button confirms the order, the other refuses it.
     */
    private void showWarningDialog(String message, Runnable onConfirm) {
        MessageDialog dialog = new MessageDialog();
        dialog.setMessage(message);
        dialog.setPositiveButtonText(getString(R.string.select_crew_warning_confirm));
        dialog.setPositiveButtonListener(onConfirm);
        dialog.setNeutralButtonText(getString(R.string.select_crew_warning_reject));
        dialog.setNeutralButtonListener(this::onOrderRejected);
        dialog.setCancelable(false);
        dialog.showSafely(getSupportFragmentManager(), null, this);
    }

    private void onConfirmationAccepted() {
        onConfirmOrderRequested(() -> {}, error -> ErrorLogger.getInstance().logError(error));
    }

    private void showOrderAcceptedMessage() {
        accelerateView.showOrderAccepted();
    }

    private void updateActionButtonState() {
        actionButton.setEnabled(!OrderManager.getInstance().isOrderActive());
    }

    private void showOfflineDialog() {
        showNoConnection();
    }

    private boolean isOfflineDialogShown() {
        return isNoConnectionShown();
    }

    private void hideNetworkError() {
        if (isNoConnectionShown()) {
            hideNoConnection();
        }
    }

    private boolean hasReferralLink() {
        return getIntent() != null && getIntent().getData() != null;
    }

    private void handleIncomingIntent(Intent intent) {
        parseIntent(intent);
    }

    private void sendPenaltyDialogEvent() {
        notifyPenaltyDialogShown();
    }

    private void sendOrderEditOpenEvent() {
        notifyEditOrderOpened();
    }

    private void sendSelectCrewScreenOpenEvent() {
        notifySelectCrewScreenOpened();
    }

    private void sendCrewSelectOnMapEvent() {
        notifyOrderCrewSelectionOpen();
    }

    private void onRetryClick(View view) {
        hideNoticeAfterDelay(view);
    }

    private void onCurrentLocationReceived(Location location) {
        onLocationUpdated(location);
    }

    private void onMapTouchFinished() {
        mapView.setUserInteracted(false);
    }

    private void onDetailInfoHidden() {
        restoreMainPanels();
    }

    /**
     * A tap on a road event's marker shows the road event.
     */
    private void onRoadEventMarkerTapped(MapMarker marker) {
        showRoadEventDialog(new RoadEventMarker(mapView.getSelectedRoadEventId()));
    }

    private void showConfirmButton(Runnable action) {
        showPin(action);
    }

    private void setConfirmClickAction(Runnable action) {
        restoreMapState(action);
    }

    /**
     * Once faded out, the dim background over the map is taken away.
     */
    private void hideMapPlaceholder() {
        hidePlaceholderView();
    }

    private void hideMap() {
        resetMapState();
    }

    private void pauseMapAnimations() {
        if (mapView != null) {
            mapView.stopAnimations();
        }
    }

    private void initMapCamera() {
        mapView.fitMarkers();
    }

    private void initArrivalState() {
        initMapCamera();
    }

    private void resetPinView() {
        hidePinView();
    }

    private void resetPanels() {
        hideOrderScreen(false);
    }

    private void resetPanelHeight() {
        isPanelHeightApplied = false;
        updateMapPadding();
    }

    private void resetOrderPanelState() {
        bottomContainer.setVisibility(View.VISIBLE);
        snapToBottomPanelState();
    }

    private void restoreMapInteraction() {
        restoreMapState(null);
    }

    private void restoreSavedState() {
        orderContentView.restoreState();
    }

    private void showCrewsHints() {
        showTextInfoView();
    }

    private void showCrewsList() {
        crewsView.setExpanded(true);
    }

    private void hideCrewsViews() {
        hideAllContainers();
        hideCrewsPanel();
    }

    private void hideWaitingState() {
        hideLoadingView();
    }

    private void updateBottomContainer() {
        animateBottomContainerIn();
    }

    private void updateDividers() {
        animateContainerHeight();
    }

    private void updateBadge() {
        updateOrderBadge();
    }

    private void setupRequirementsBadge() {
        requirementsCountView = badgeCountText;
        applyRequirementsCountBackground();
    }

    private void updateContentVisibility() {
        scheduleOrderRefreshByMode();
    }

    private void updateNewOrderControls() {
        orderControlView.showCrewsSearch(isCrewStateChanged());
    }

    private void updateAcceptedOrderControls() {
        orderControlView.showOrderState(isCrewStateChanged());
    }

    private void updateDefaultOrderControls() {
        orderControlView.refreshControls();
    }

    private void updateOrderViews() {
        refreshViews();
    }

    private void refreshOrderViews() {
        refreshViews();
    }

    private void startAutoSearchUpdates() {
        subscribeToCostRecalculation();
    }

    private void refreshAcceptedOrder() {
        loadOrderAndHandle();
    }

    private void prepareOrderViews() {
        updateOrderContentState();
    }

    private void prepareRestoringOrder() {
        updateOrderContentState();
    }

    private void scheduleOrdersHistoryUpdate(AnimationCallback.OnEnd callback) {
        attachOrdersHistoryListener(callback::onEnd);
    }

    private void clearUserInteracted() {
        mapView.setUserInteracted(false);
    }

    private void runWhenIdle(Runnable action) {
        interceptableLayout.post(action);
    }

    /**
     * The panels the screen builds besides those bindViews finds.
     */
    private void initPanels() {
        rootLayout = rootContainer;
        pinShadow = findViewById(R.id.map_position_pin_shadow);
        initChatView();
        initServices();
        startChatUpdates();
    }

    private void setupBottomContainerForState() {
        if (orderMode != OrderMode.CREATING_NEW_ORDER) {
            // Orders other than a new one get the controls; a new one gets the order button.
            attachOrderControl();
        } else {
            showOrderButton();
        }
        orderControlView.setListener(this);
    }

    /**
     * A new order is made by the screen's action button, with a crew picked or none.
     */
    private void showOrderButton() {
        setActionButtonText(getString(R.string.order_control_order));
        setActionButton(true, this::onOrderRequested);
    }

    private void setupTouchListener() {
        touchArea.setOnTouchListener(this::onTouchAreaTouch);
    }

    /**
     * A new order starts from the crews near the client; the other modes set their state.
     */
    private void checkStartupState() {
        configureCrewStateUI();
        if (orderMode == OrderMode.CREATING_NEW_ORDER) {
            setCrewState(OrderStateType.CREW_UNAVAILABLE);
            loadCrews();
            onOrderDraftChanged();
        }
    }

    private void registerScreenReceiver() {
        initializeAnalytics();
    }

    @Override
    public void onLaunchTypeSelected(OrderMode mode) {
        // Stores the mode in the intent and recreates, so resolveOrderMode reads it on the new
        // start.
        OrderManager.getInstance().setAutoSearchPending(mode == OrderMode.CREATING_AUTO_SEARCH_ORDER);
        getIntent().putExtra("order_mode", mode);
        recreate();
    }

    @Override
    public void onCancelOrderClicked() {
        startOrderRequest();
    }

    @Override
    public void onCancelPanelClosed() {
        hideCancelPanel(false);
    }

    @Override
    public void onEventReported(MapPoint point, String type) {
        disposables.add(RoadEventsManager.getInstance().createRoadEvent(type, null, point)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> mapView.refresh(), ErrorLogger.getInstance()::logError));
    }

    @Override
    public void onTripRated(int rating, String comment) {
        // A successful rating closes the order.
        disposables.add(OrderManager.getInstance().rateOrder(rating, comment)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrderClosed, ErrorLogger.getInstance()::logError));
    }
}
