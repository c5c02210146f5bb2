package ru.zenrenix.taxophone.view.activities;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.snackbar.Snackbar;
import g.c.v;
import g.c.w.b;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.fragments.dialogs.CallDriverDialog;
import ru.zenrenix.taxophone.fragments.dialogs.CancelOrderDialog;
import ru.zenrenix.taxophone.fragments.dialogs.OrderEditDialog;
import ru.zenrenix.taxophone.fragments.dialogs.PaymentDialog;
import ru.zenrenix.taxophone.fragments.dialogs.PenaltyDialog;
import ru.zenrenix.taxophone.fragments.dialogs.RateDialog;
import ru.zenrenix.taxophone.managers.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.managers.analytics.screens.AnalyticsScreen;
import ru.zenrenix.taxophone.managers.crews.CrewsManager;
import ru.zenrenix.taxophone.managers.crewtypes.CrewTypesManager;
import ru.zenrenix.taxophone.managers.logging.ErrorLogger;
import ru.zenrenix.taxophone.managers.orders.OrderManager;
import ru.zenrenix.taxophone.managers.payments.PaymentManager;
import ru.zenrenix.taxophone.managers.realtime.RealtimeManager;
import ru.zenrenix.taxophone.managers.settings.SettingsManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderStateInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationListeners;
import ru.zenrenix.taxophone.utils.animation_utils.AnimatorProvider;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.utils.animation_utils.engine.queue.AnimationTask;
import ru.zenrenix.taxophone.utils.animation_utils.engine.queue.AnimationsEngine;
import ru.zenrenix.taxophone.view.view.SlidingPanelView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.SwipeDetector;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewCardView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewListView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportStateListener;
import ru.zenrenix.taxophone.view.view.states.AnimatingContainerState;
import ru.zenrenix.taxophone.view.view.states.CrewState;
import ru.zenrenix.taxophone.view.view.states.MarkersDisplayingType;
import ru.zenrenix.taxophone.view.view.states.OrderState;

public class SelectCrewActivity extends BaseDrawerActivity implements
        CrewListView.Listener,
        OrderContentView.Listener,
        BaseMapView.Listener,
        MapViewTouchableLayer.Listener,
        OrderControlView.Listener,
        SlidingPanelView.Listener,
        CrewCardView.Listener,
        CrewCardView.ActionListener,
        PenaltyDialog.Listener,
        CancelOrderDialog.Listener,
        OrderEditDialog.Listener,
        PaymentDialog.Listener,
        CallDriverDialog.Listener,
        RateDialog.Listener,
        ChatView.Listener,
        CrewInfoView.Listener,
        SpecialTransportStateListener {

    private InterceptableFrameLayout mInterceptLayoutView;
    private ViewGroup mRootLayout;
    private ViewGroup mRootContainer;
    private ViewGroup mBottomSheetContainer;

    private OrderContentView mOrderContentView;
    private ChatView mChatView;
    private OrderControlView mOrderControlView;
    private SlidingPanelView mOrderStatusView;
    private CrewListView mCrewListView;

    private BaseMapView mMap;
    private MapViewTouchableLayer mMapTouchableLayer;
    private View mMapPlaceholderView;

    private Snackbar mErrorSnackbar;
    private Snackbar mNoticeSnackbar;

    private String mLastCreatedOrderState;

    private boolean mIsCrewListUpdating;

    private int mCurrentCrewsCount;
    private int mPanelHeight;

    private CrewState mLastCrewState;
    private CrewState mCurrentCrewState;

    private MarkersDisplayingType mAvailableCrewsMarkersType;

    private boolean mCrewSelected;
    private boolean mAutoSearchStarted;

    private b mMakeOrderSubscription;
    private b mCrewsSubscription;

    private SelectCrewScreen.Mode mCreationMode;

    private boolean mIsChatEnabled;
    private boolean mHasMapMarkers;

    private final g.c.w.a mSubscriptions = new g.c.w.a();
    private final g.c.w.a mSubscriptions2 = new g.c.w.a();

    private ComplexAnimatorController mComplexAnimatorController;
    private AnimationsEngine mAnimationsEngine;

    private SwipeDetector.Direction mPreviousBottomSheetState;

    private ViewGroup.LayoutParams mSavedLayoutParams;
    private boolean mIgnoreMapGestures = false;
    private boolean mIsInterceptingTouch = false;

    private float mLastTouchY;
    private float mLastTouchX;

    /**
     * Does nothing at all when callbacks is null: the status subscription stays, the views stay
     * visible and no cancel event is sent.
     */
    private void cancelOrder(OrderControlView.CancelCallback callbacks) throws Exception {
        if (callbacks != null) {
            cancelStatusSubscription();

            CrewType crewType = CrewTypesManager.getInstance().getSelectedCrewType();
            // Special transport crew types are flagged for reload after a cancel; other types keep
            // their loaded data.
            if (crewType != null && crewType.isSpecialTransport()) {
                CrewTypesManager.getInstance().setNeedsReload(true);
            }

            if (mOrderContentView != null) {
                mOrderContentView.stopAnimations();
                mOrderContentView.setVisibility(View.INVISIBLE);
                mOrderContentView.clear();
            }

            if (mOrderControlView != null)
                mOrderControlView.setVisibility(View.INVISIBLE);

            callbacks.onCancel();

            // Must run before mLastCreatedOrderState is cleared, because the event is only sent
            // while that state is non-empty.
            sendSelectCrewOrderCancelEvent();
            mLastCreatedOrderState = null;
        }
    }

    /**
     * Only intents that carry a data URI are handled; the parsed result goes to setOrderTextValue
     * and failures go to ErrorLogger.
     */
    private void parseIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        Uri data = intent.getData();
        if (data == null) {
            return;
        }

        b deepLinkSubscription = OrderManager.getInstance()
                .handleDeepLink(data)
                .z(g.c.e0.a.b())
                .r(io.reactivex.android.b.a.a())
                .x(this::setOrderTextValue,
                        ErrorLogger.getInstance()::log);

        mSubscriptions.b(deepLinkSubscription);
    }

    private void notifyOrderMovingToDeparture() {
        AnalyticsManager.getInstance().logEvent("on_status_moving_to_source_address", new Bundle());
    }

    private void subscribeToOrderEvents() {
        b eventSubscription = OrderManager.getInstance().observeOrderStates()
                .l0(g.c.e0.a.b())
                .T(io.reactivex.android.b.a.a())
                .e0(this::onRequestError)
                .h0(this::updateBadgeForOrders,
                        ErrorLogger.getInstance()::log);

        mSubscriptions.b(eventSubscription);
    }

    /**
     * Only the restoring and auto-search modes change the UI here; any other mode only sets the
     * listener. mCreationMode must not be null, since equals is called on it.
     */
    private void configureCrewStateUI() {
        mOrderControlView.setListener(this);

        if (mCreationMode.equals(SelectCrewScreen.Mode.RESTORING_EXISTING_ORDER)) {
            addViewToContainer(R.id.select_crew_activity_bottom_container, mOrderControlView);
            setCrewState(CrewState.RESTORE_EXISTING_ORDER);
            handleOrderState();
            updateChatVisibility();
        } else if (mCreationMode.equals(SelectCrewScreen.Mode.CREATING_AUTO_SEARCH_ORDER)) {
            addViewToContainer(R.id.select_crew_activity_bottom_container, mOrderControlView);
            setCrewState(CrewState.AUTO_SEARCH);
            handleOrderState();
            logAutoSearchOpen();
        }
    }

    private void scheduleAlphaAnimation() {
        runWhenIdle(() -> updateCrewsAnimation());
    }

    private void refreshOrderStatusView() throws Exception {
        mOrderControlView.refresh();
    }

    private void runOnCrewStatusAnimationEnd(AnimationListeners.OnEndListener callback) {
        mOrderContentView.prepareStatusState();
        mOrderContentView.setAnimatingContainerState(AnimatingContainerState.STATUS);
        mOrderContentView.showStatusState();

        mIgnoreMapGestures = false;

        if (callback != null) {
            callback.onEnd();
        }
    }

    private void resetMapState() {
        if (mMap != null) {
            mMap.setMapVisible(false);
        }
    }

    /**
     * Skipped when no order state was recorded (null or empty), and the order session is reset
     * only when the event is actually logged.
     */
    private void sendSelectCrewOrderCancelEvent() {
        if (mLastCreatedOrderState == null || mLastCreatedOrderState.isEmpty()) {
            return;
        }

        Bundle data = new Bundle();
        data.putString("order_state", mLastCreatedOrderState);

        AnalyticsManager.getInstance().logEvent("on_order_cancel", data);
        AnalyticsManager.getInstance().resetOrderSession();
    }

    /**
     * Needs both the realtime setting and an available client. The subscription is built at most
     * once: while mCrewsSubscription is non-null, later calls neither reconnect nor add a second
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

        if (mCrewsSubscription == null) {
            mCrewsSubscription = realtimeManager.getClient()
                    .connect()
                    .B(g.c.e0.a.b())
                    .e(realtimeManager.observeUpdates())
                    .e0(this::onRequestError)
                    .l0(g.c.e0.a.b())
                    .T(io.reactivex.android.b.a.a())
                    .h0(this::refreshOrdersList, ErrorLogger.getInstance()::log);
        }
    }

    /**
     * Skipped when online payment is off or there is no current order. The check is kept in
     * mSubscriptions2, apart from the other order subscriptions in mSubscriptions.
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

        b paymentSubscription = paymentManager
                .checkPayment(order, true)
                .z(g.c.e0.a.b())
                .r(io.reactivex.android.b.a.a())
                .x(this::onPaymentChecked,
                        this::onPaymentCheckError);

        mSubscriptions2.b(paymentSubscription);
    }

    private void schedulePostOrderCancel() {
        runWhenIdle(() -> scheduleStateUpdate());
    }

    /**
     * Unlike cancelOrder, no cancel analytics event is sent here; the recorded order state is
     * cleared even when callback is null.
     */
    private void finishOrderModeWithCancel(OrderControlView.ErrorCallback callback, Throwable error) throws Exception {
        if (callback != null) {
            callback.onError(error);
        }

        mLastCreatedOrderState = null;
    }

    private void notifyEditOrderOpened() {
        AnalyticsManager.getInstance().logEvent("on_order_edit_open", new Bundle());
    }

    private void subscribeToOrderStatus() {
        b crewStatusSubscription = OrderManager.getInstance().refreshOrderState()
                .B(g.c.e0.a.b())
                .s(io.reactivex.android.b.a.a())
                .z(this::showOrderCreatedNotification,
                        this::onOrderRequestError);

        mSubscriptions.b(crewStatusSubscription);
    }

    /**
     * The drawer is locked closed and disabled while the chat fills the screen, and the chat is
     * shown 300 ms after it is placed in the container.
     */
    private void expandToFullScreenChat() {
        replaceViewInLayout(mBottomSheetContainer, mChatView);
        mChatView.postDelayed(this::showChatView, 300L);
        mBottomSheetContainer.setClickable(false);
        mBottomSheetContainer.setFocusable(false);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerEnabled = false;
        mOrderContentView.setAnimatingContainerState(AnimatingContainerState.MAXIMIZED);
        // Read before the MATCH_PARENT params are set; reading it afterwards would save the
        // full-screen size instead of the previous one.
        mSavedLayoutParams = mBottomSheetContainer.getLayoutParams();
        mBottomSheetContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void snapToBottomPanelState() {
        mOrderStatusView.setVisibility(View.VISIBLE);
        mOrderStatusView.setAlpha(1.0f);
    }

    private void unlockUserInteraction() throws Exception {
        mMap.setUserInteracted(false);
    }

    /**
     * Does nothing once the content is already MAXIMIZED. When the content is hidden or hiding, an
     * empty hide queue is used so only the chat expand runs; otherwise the bottom view is shown
     * and a hide queue is built for the content.
     */
    private void animateChatToFullscreen(AnimatorProvider animator, AnimationListeners.OnEndListener callback) {
        if (mOrderContentView.getAnimatingState() == AnimatingContainerState.MAXIMIZED) {
            return;
        }

        Queue<AnimationTask> tasks;
        if (mOrderContentView.isContentHidden() || mOrderContentView.isContentHiding()) {
            tasks = mComplexAnimatorController.createEmptyTasks();
        } else {
            showBottomView();
            tasks = mComplexAnimatorController.createHideTasks(animator, true, null);
        }

        Queue<AnimationTask> animationTasks = mComplexAnimatorController.createTasks(animator,
                ComplexAnimatorController.Animation.CHAT_EXPAND,
                this::onChatExpandStarted,
                this::onChatExpandFinished);


        mAnimationsEngine.start(animationTasks, tasks, callback);
    }

    private void notifyPenaltyDialogShown() {
        AnalyticsManager.getInstance().logEvent("on_penalty_dialog_show", new Bundle());
    }

    private void scheduleAutoRefresh() {
        b autoRefreshSubscription = g.c.b.C(10L, TimeUnit.SECONDS)
                .B(g.c.e0.a.b())
                .s(io.reactivex.android.b.a.a())
                .y(this::refreshOrderStatusView);

        mSubscriptions.b(autoRefreshSubscription);
    }

    private boolean isOrderContentVisible() {
        return mOrderStatusView != null && mOrderStatusView.isOpened();
    }

    private v createOrderCreatedObservable(OrderForCreatingResponse response) throws Exception {
        return checkPaymentAvailability()
                .v()
                .z(g.c.e0.a.b());
    }

    private void refreshOrderAfterCancel() {
        mOrderControlView.resetCancelButton();
        updateOrderControls();
    }

    /**
     * Both states must be set, otherwise this is false. A move to NEW from
     * AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS, RESTORE_EXISTING_ORDER or
     * CREW_ARRIVED_TO_DEPARTURE_ADDRESS does not count as a change. Example: last
     * RESTORE_EXISTING_ORDER, current NEW gives false; last NEW, current AUTO_SEARCH gives true.
     */
    private boolean hasStateChanged() {
        if (mLastCrewState != null && mCurrentCrewState != null) {
            if ((mLastCrewState == CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS
                    || mLastCrewState == CrewState.RESTORE_EXISTING_ORDER)
                    && mCurrentCrewState == CrewState.NEW) {
                return false;
            }
        }

        if (mLastCrewState != null && mCurrentCrewState != null) {
            if (mLastCrewState == CrewState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS
                    && mCurrentCrewState == CrewState.NEW) {
                return false;
            }
        }

        if (mLastCrewState != null && mCurrentCrewState != null && !mLastCrewState.equals(mCurrentCrewState)) {
            return true;
        }

        return false;
    }

    private void initializeAnalytics() {
        AnalyticsManager.getInstance().logScreenView(this, AnalyticsScreen.SELECT_CREW, getClass(), new Bundle());
    }

    /**
     * Nothing is dispatched when no child is visible.
     */
    private void relayTouchToChild(MotionEvent ev) {
        int childrenCount = mInterceptLayoutView.getChildCount();

        if (ev == null
                || mInterceptLayoutView == null
                || childrenCount <= 0) {
            return;
        }

        // the event goes to the first visible child only
        for (int i = 0; i < childrenCount; ++i) {
            View v = mInterceptLayoutView.getChildAt(i);

            if (v != null && v.getVisibility() == View.VISIBLE) {
                v.dispatchTouchEvent(ev);
                return;
            }
        }
    }

    /**
     * Without a crew state, the order must be in state "new"; with state NEW, any non-null order
     * state is accepted. In both cases the order must have no crew info.
     */
    private boolean shouldShowOrdersEntry() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (mCurrentCrewState == null) {
            return order != null && order.getCrewInfo() == null && order.getState() != null && order.getState().equals("new");
        } else {
            return mCurrentCrewState.equals(CrewState.NEW)
                    && order != null
                    && order.getCrewInfo() == null
                    && order.getState() != null;
        }
    }

    private void resetOrderViews() {
        mOrderContentView.setVisibility(View.GONE);
        mBottomSheetContainer.setVisibility(View.GONE);

        mOrderControlView.setAlpha(1.0f);
        mOrderContentView.setAlpha(1.0f);
    }

    private void hideSnackbarDelayed(View view) {
        mNoticeSnackbar.s();
    }

    private boolean canAutoSearch() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null && order.getCar() == null;
    }

    private void notifyOrderCrewSelectionOpen() {
        AnalyticsManager.getInstance().logEvent("on_crew_select_on_map", new Bundle());
    }

    private void relayTouchToMapView(MotionEvent ev) {
        if (ev == null || mRootContainer == null) {
            return;
        }

        mRootContainer.dispatchTouchEvent(ev);
    }

    /**
     * The threshold is the item height when a crew is selected, else the info text height.
     * Example: threshold 120, layout height 300, last swipe DOWN and not intercepting gives true.
     * MATCH_PARENT and WRAP_CONTENT heights are negative, so they never exceed the threshold.
     */
    private boolean shouldResetScroll(boolean isCrewStateChanged) {
        int h = (OrderManager.getInstance().getSelectedCrew() != null)
                ? mOrderContentView.getItemHeight()
                : mOrderContentView.getInfoTextHeight();

        ViewGroup.LayoutParams lp = mInterceptLayoutView.getLayoutParams();
        return (isCrewStateChanged || !mIsInterceptingTouch)
                && mPreviousBottomSheetState == SwipeDetector.Direction.DOWN
                && lp.height > h;
    }

    /**
     * The response value is not read; this clears the updating flag that updateOrderState sets.
     */
    private void handleCrewListResult(Boolean response) throws Exception {
        cancelFirstSubscription();
        reregisterObserversState();
        mIsCrewListUpdating = false;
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
     * An order id of 0 is taken as no existing order, which picks AUTO_SEARCH instead of
     * AUTO_SEARCH_FOR_EXISTING_ORDER. Auto-search updates start only when a current order exists.
     */
    private void showAutoSearchState() {
        if (mOrderContentView != null) {
            mOrderContentView.setOrderState(OrderState.ORDER_AUTO_SEARCH);
            mOrderContentView.showAutoSearch();
            mOrderContentView.update();
        }

        if (mOrderControlView != null) {
            replaceViewInContainer(R.id.select_crew_activity_bottom_container, mOrderControlView);
            Order order = OrderManager.getInstance().getCurrentOrder();
            long orderId = (order != null) ? order.getId() : 0L;
            setCrewState(orderId != 0L ? CrewState.AUTO_SEARCH_FOR_EXISTING_ORDER : CrewState.AUTO_SEARCH);
            handleOrderState();
        }

        if (mMap != null) {
            // Ripple markers are applied, and map interaction and long press are turned off, only
            // while the chat is hidden and the content is collapsed.
            if (mChatView.getDisplayState() == SlidingPanelView.DisplayState.HIDDEN && !mOrderContentView.isExpanded()) {
                mMap.setMarkersDisplayingType(MarkersDisplayingType.RIPPLE_ANIMATION);
                mMapTouchableLayer.setMapUserInteractionEnabled(false);
                mMapTouchableLayer.setLongPressable(false);
                mMap.refresh();
            } else {
                // applied later, once the chat and the expanded content are gone
                mAvailableCrewsMarkersType = MarkersDisplayingType.RIPPLE_ANIMATION;
            }
        }

        if (OrderManager.getInstance().getCurrentOrder() != null) {
            startAutoSearchUpdates();
        }
    }

    /**
     * A coordinate of -1 means no start point is recorded, and the result is then false. Example:
     * start (100, 200) and end (125, 210) is a tap; end (130, 200) is not, since dx is exactly 30.
     */
    private boolean isTapGesture(float x, float y) {
        boolean isTap = false;

        // a touch that moved less than 30 px from its start point counts as a tap
        if (mLastTouchY != -1.0f && mLastTouchX != -1.0f) {
            float dy = Math.abs(mLastTouchY - y);
            float dx = Math.abs(mLastTouchX - x);
            if (dy < 30.0f && dx < 30.0f) {
                isTap = true;
            }
        }

        return isTap;
    }

    private void clearBottomSheetContainer() {
        mBottomSheetContainer.removeAllViews();
        mBottomSheetContainer.setVisibility(View.VISIBLE);
    }

    private void hideErrorSnackbar(View view) {
        mErrorSnackbar.s();
    }

    private void resetMainContainerConstraints() {
        ConstraintLayout rootLayout = (ConstraintLayout) mRootLayout;
        androidx.constraintlayout.widget.d_2 constraintSet = new androidx.constraintlayout.widget.d_2();
        constraintSet.g(rootLayout);
        // 3 is the top anchor
        constraintSet.e(R.id.select_crew_activity_main_container, 3);
        constraintSet.e(R.id.draggable_container, 3);
        constraintSet.c(rootLayout);

        // mRootContainer must have margin layout params, otherwise this cast throws
        // ClassCastException.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mRootContainer.getLayoutParams();
        layoutParams.topMargin = 0;
        mRootContainer.setLayoutParams(layoutParams);

        mRootContainer.requestLayout();
        mInterceptLayoutView.requestLayout();
        mBottomSheetContainer.requestLayout();

        // Only a restored order rebuilds the content layout after the constraints are reset.
        if (mCreationMode == SelectCrewScreen.Mode.RESTORING_EXISTING_ORDER) {
            if (mOrderContentView != null) {
                mOrderContentView.restoreLayout();
            }
        }
    }

    /**
     * Same state setup as updateOrderState, but it starts no crew or order request and logs no
     * crew selection.
     */
    private void showOrderProgressState() {
        if (mCrewSelected) {
            mCrewSelected = false;
        }

        if (mOrderContentView != null) {
            mOrderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
            mOrderContentView.update();
        }

        if (mOrderControlView != null) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            long orderId = (order != null) ? order.getId() : 0L;
            if (orderId != 0) {
                setCrewState(CrewState.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);

                // The availability check is not shown when the order state is null or is one of
                // crew_assigned, moving_to_source_address, crew_at_place or in_queue.
                if (order.getState() != null && !order.getState().equals("crew_assigned")
                        && !order.getState().equals("moving_to_source_address") && !order.getState().equals("crew_at_place")
                        && !order.getState().equals("in_queue")) {

                    mOrderControlView.showCheckingAvailability(hasStateChanged());
                }

                // The needs-update flag on the current state info is cleared in both branches.
                if (OrderManager.getInstance().getOrderStateInfo() != null) {
                    OrderManager.getInstance().getOrderStateInfo().setNeedsUpdate(false);
                }
            } else {
                setCrewState(CrewState.CHECKING_CREW_AVAILABILITY);
                mOrderControlView.showCheckingAvailability(hasStateChanged());

                if (OrderManager.getInstance().getOrderStateInfo() != null) {
                    OrderManager.getInstance().getOrderStateInfo().setNeedsUpdate(false);
                }
            }

            showDepartureAddressWithCrews();

            replaceViewInContainer(R.id.select_crew_activity_bottom_container, mOrderControlView);
        }

        //update map UI
        if (mMap != null) {
            mMap.refresh();
        }
    }

    private boolean hasOrderErrors() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null && order.getCrewInfo() != null;
    }

    /**
     * Clears the updating flag on the failure path too, so the flag does not stay set after an
     * error.
     */
    private void handleAutoSearchStatus(Throwable error) throws Exception {
        showOrderAcceptedMessage();
        updateActionButtonState();

        ErrorLogger.getInstance().log(error);

        mIsCrewListUpdating = false;
    }

    private void startNavigationForOrderEdit() {
        mOrderControlView.resetEditButton();
        updateOrderControls();
    }

    /**
     * Only positive ids are tracked, passed as a decimal string, e.g. 42 becomes "42".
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
     * Sets mIsCrewListUpdating, which handleCrewListResult and handleAutoSearchStatus clear. Crew
     * selection is logged once per selection, since mCrewSelected is reset right after.
     */
    private void updateOrderState() {
        mIsCrewListUpdating = true;
        if (mCrewSelected) {
            AnalyticsManager.getInstance().logCrewSelected();
            notifyOrderCrewSelectionOpen();
            mCrewSelected = false;
        }

        if (mOrderContentView != null) {
            mOrderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
            mOrderContentView.update();
        }

        if (mOrderControlView != null) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            long orderId = (order != null) ? order.getId() : 0;
            // An existing order (id not 0) fetches available crews; a new one refreshes the order
            // instead.
            if (orderId != 0) {
                setCrewState(CrewState.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);

                if (order.getState() != null && !order.getState().equals("crew_assigned")
                        && !order.getState().equals("moving_to_source_address") && !order.getState().equals("crew_at_place")
                        && !order.getState().equals("in_queue")) {

                    mOrderControlView.showCheckingAvailability(hasStateChanged());
                }

                if (OrderManager.getInstance().getOrderStateInfo() != null) {
                    OrderManager.getInstance().getOrderStateInfo().setNeedsUpdate(false);
                }

                getAvailableCrews();
            } else {
                setCrewState(CrewState.CHECKING_CREW_AVAILABILITY);
                mOrderControlView.showCheckingAvailability(hasStateChanged());

                if (OrderManager.getInstance().getOrderStateInfo() != null) {
                    OrderManager.getInstance().getOrderStateInfo().setNeedsUpdate(false);
                }

                refreshOrder();
            }

            showDepartureAddressWithCrews();

            replaceViewInContainer(R.id.select_crew_activity_bottom_container, mOrderControlView);
        }


        //update map UI
        if (mMap != null) {
            mMap.refresh();
        }
    }

    private boolean hasCenterOnMapPoint() {
        return mPreviousBottomSheetState != null
                && mPreviousBottomSheetState != SwipeDetector.Direction.NOT_DETECTED;
    }

    private void showOrderControlView() {
        addViewToLayout(mBottomSheetContainer, mOrderControlView);
    }

    private void hideNoticeAfterDelay(View view) {
        stopHintAnimations();
    }

    /**
     * The selected crew is cleared even when the crew list is null or empty; removal matches by
     * Crew.equals.
     */
    private void removeSelectedCrewAvailability() {
        Crew selectedCrew = OrderManager.getInstance().getSelectedCrew();

        List<Crew> crews = CrewsManager.getInstance().getCrews();
        if (crews != null && !crews.isEmpty() && selectedCrew != null) {
            crews.remove(selectedCrew);
        }

        OrderManager.getInstance().setSelectedCrew(null);
    }

    /**
     * Collapsing unblocks map gestures and map interaction again before the control view is told
     * about it.
     */
    private void applyDrawerSize() {
        mOrderContentView.setAnimatingContainerState(AnimatingContainerState.COLLAPSED);
        mOrderContentView.collapse();

        mIgnoreMapGestures = false;
        mCrewListView.setExpanded(false);

        mMapTouchableLayer.setMapUserInteractionEnabled(true);

        updateBadge();

        mOrderControlView.onCollapsed();
    }

    /**
     * True when the screen is closing, even if there is no order.
     */
    private boolean hasClosingOrder() {
        return (OrderManager.getInstance().hasOrder() && OrderManager.getInstance().isClosing())
                || isScreenClosing();
    }

    private void toggleMapPlaceholder() {
        mMapPlaceholderView.setVisibility(View.GONE);
    }

    private void handleCrewAvailabilityCheck(Throwable error) {
        showOrderFailure();

        ErrorLogger.getInstance().log(error);
    }

}
