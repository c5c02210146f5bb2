package ru.zenrenix.taxophone.view.view.select_crew;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Rect;
import android.location.Location;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.StringRes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.crews.CrewsManager;
import ru.zenrenix.taxophone.core.orders.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderParams;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderWorkCopy;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.animation_utils.ViewSizeUtils;
import ru.zenrenix.taxophone.view.view.states.AddressType;
import ru.zenrenix.taxophone.view.view.states.AnimatingState;
import ru.zenrenix.taxophone.view.view.states.ListTab;
import ru.zenrenix.taxophone.view.view.states.OrderState;

/**
 * The content of the crew screen's order panel. From the top: a hint, the info text (or the
 * placeholder its type gives), the order's state, the preliminary cost, the crews section, the
 * order's details, the editor of its addresses, and the controls. It shows what the screen sets
 * and reports the client's taps, its scrolling, and what it needs from the screen to the listener.
 * Its own short animations (showing itself, opening and closing the details and the editor,
 * fitting its height, hiding its content for the chat) are what isExpanding, isCollapsing and the
 * like report.
 */
public class OrderContentView extends LinearLayout {

    /**
     * What the info text shows until the screen sets one.
     */
    public enum PlaceHoldersType {
        AUTO_SEARCH,
        PRE_ORDER,
        ORDER_STATE,
        LIST_CHOICE
    }

    public interface Listener {

        /**
         * The panel has been dragged open.
         */
        void onSheetExpanded();

        void onBottomBlockExpand();

        void onStatusRequested();

        void onHideOrderPanelRequested();

        /**
         * The panel has been dragged and fell back to its collapsed height.
         */
        void onSheetCollapsed();

        void onPanelsReset();

        /**
         * Whether the content takes moves up (it can scroll down) and moves down (it can scroll
         * up) itself.
         */
        void setInterceptable(boolean canScrollDown, boolean canScrollUp);

        void setTransparentBackground();

        void setTabLayoutVisible(boolean visible);

        void setActionButton(boolean state, Runnable onActionClick);

        void startPreliminaryCalculation(OrderParams orderParams);

        void refreshOrderAmount();

        void onAutoSearchClicked();

        /**
         * The panel is to hide; the callback brings it back.
         */
        void onOrderPanelHide(Runnable callback);

        void updateBackgroundState(boolean cityBackground);

        void setSoftInputResize();

        void setSoftInputPan();

        void onLayoutChanged();

        /**
         * A drag of the panel starts.
         */
        void onBottomSheetReady();

        void openOrderPanel();

        void setMapInteractive(boolean interactive);

        void setActionButtonText(String text);

        void setMainContainerDraggingState(boolean dragging);

        /**
         * The client picks the address on the map; the runnable runs once it is confirmed.
         */
        void onAddressSelectionRequested(AddressType addressType, OrderWorkCopy order, Runnable selectWhereOrderOnMap);

        void toggleCrewsPanel(boolean visible);

        void onOrderStateUpdated();

        /**
         * The client asks to change an option of the draft: its comment, promo code, payment
         * method or tips.
         */
        default void onOrderOptionRequested(@IdRes int option) {
        }
    }

    private static final long DURATION = 150L;
    private static final int COLLAPSED_INFO_LINES = 2;

    private final ScrollView scrollView;
    private final View contentView;
    private final TextView hintView;
    private final TextView infoView;
    private final TextView statusView;
    private final ProgressBar progress;
    private final View costView;
    private final TextView costText;
    private final ProgressBar costProgress;
    private final TextView crewsView;
    private final View detailsView;
    private final TextView detailsText;
    private final View editView;
    private final View controlsView;

    private Listener listener;
    private OrderState orderState;
    private PlaceHoldersType placeholders;
    private AnimatingState animatingState = AnimatingState.COLLAPSED;
    private AnimatingState animatingFrom;
    private AnimatingState animatingTo;
    private ListTab currentTab = ListTab.NEAREST;
    private OrderWorkCopy workCopy;
    private String infoText;
    @StringRes
    private int stateText;
    private int screenHeight;
    private boolean hasOrder;
    private boolean loading;
    private boolean costLoading;
    private boolean calculating;
    private boolean costShown;
    private boolean waitingForCrew;
    private boolean orderUpdating;
    private boolean orderUpdatedNow;
    private boolean listItemSelected;
    private boolean crewListHidden = true;
    private boolean detailsShown;
    private boolean detailsOpened;
    private boolean scheduled;
    private boolean editing;
    private boolean editFullScreen;
    private boolean pickingAddress;
    private boolean infoExpanded;
    private boolean contentHiding;
    private boolean contentHidden;
    private boolean resizing;

    public OrderContentView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundResource(R.color.panel_background);
        inflate(context, R.layout.view_order_content, this);
        scrollView = findViewById(R.id.order_content_scroll);
        contentView = findViewById(R.id.order_content_sections);
        hintView = findViewById(R.id.order_content_hint);
        infoView = findViewById(R.id.order_content_info);
        statusView = findViewById(R.id.order_content_status);
        progress = findViewById(R.id.order_content_progress);
        costView = findViewById(R.id.order_content_cost);
        costText = findViewById(R.id.order_content_cost_text);
        costProgress = findViewById(R.id.order_content_cost_progress);
        crewsView = findViewById(R.id.order_content_crews);
        detailsView = findViewById(R.id.order_content_details);
        detailsText = findViewById(R.id.order_content_details_text);
        editView = findViewById(R.id.order_content_edit);
        controlsView = findViewById(R.id.order_content_controls);

        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (listener != null) {
                listener.setInterceptable(scrollView.canScrollVertically(1), scrollView.canScrollVertically(-1));
            }
        });
        infoView.setOnClickListener(v -> {
            infoExpanded = !infoExpanded;
            refresh();
        });
        costView.setOnClickListener(v -> {
            if (listener != null) {
                listener.refreshOrderAmount();
            }
        });
        findViewById(R.id.order_content_details_close).setOnClickListener(v -> closeDetails());
        findViewById(R.id.order_content_departure).setOnClickListener(v -> pickAddress(AddressType.DEPARTURE));
        findViewById(R.id.order_content_arrival).setOnClickListener(v -> pickAddress(AddressType.ARRIVAL));
        findViewById(R.id.order_content_status_button).setOnClickListener(v -> {
            if (listener != null) {
                listener.onStatusRequested();
            }
        });
        findViewById(R.id.order_content_auto_search).setOnClickListener(v -> {
            if (listener != null) {
                listener.onAutoSearchClicked();
            }
        });
        findViewById(R.id.order_content_details_button).setOnClickListener(v -> showOrderInfo());
        findViewById(R.id.order_content_edit_button).setOnClickListener(v -> showEditPanel(false));
        findViewById(R.id.order_content_cancel).setOnClickListener(v -> {
            if (listener != null) {
                listener.toggleCrewsPanel(true);
            }
        });
        findViewById(R.id.order_content_hide).setOnClickListener(v -> hidePanel());
        for (int option : new int[]{R.id.order_content_comment, R.id.order_content_promo,
                R.id.order_content_payment, R.id.order_content_tips}) {
            findViewById(option).setOnClickListener(v -> {
                if (listener != null) {
                    listener.onOrderOptionRequested(option);
                }
            });
        }
        init();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Puts the content where an order's panel starts: the hint, the info text and the controls.
     */
    public void init() {
        hintView.setVisibility(VISIBLE);
        crewListHidden = true;
        detailsShown = false;
        detailsOpened = false;
        editing = false;
        editFullScreen = false;
        controlsView.setVisibility(VISIBLE);
        refresh();
    }

    /**
     * Shows the panel, its content fading in.
     */
    public void show() {
        setVisibility(VISIBLE);
        contentView.setAlpha(0f);
        animate(isStatusMode() ? AnimatingState.STATUS : AnimatingState.SELECTION, contentView, 1f, null);
    }

    /**
     * Shows the content as the state now stands and tells the listener the order's state is
     * updated.
     */
    public void update() {
        refresh();
        if (listener != null) {
            listener.onOrderStateUpdated();
        }
    }

    public void updateContent() {
        refresh();
    }

    /**
     * Lays the content out again.
     */
    public void updateLayout() {
        requestLayout();
    }

    public void refresh() {
        if (!TextUtils.isEmpty(infoText)) {
            infoView.setText(infoText);
        } else if (placeholders != null) {
            infoView.setText(noFreeCrew() ? R.string.crews_nearby_none : getPlaceholderText(placeholders));
        } else {
            infoView.setText(null);
        }
        infoView.setMaxLines(infoExpanded ? Integer.MAX_VALUE : COLLAPSED_INFO_LINES);
        int status = getStatusText();
        statusView.setText(status == 0 ? null : getContext().getString(status));
        statusView.setVisibility(status == 0 ? GONE : VISIBLE);
        progress.setVisibility(loading || orderUpdatedNow ? VISIBLE : GONE);
        boolean costBusy = costLoading || calculating;
        costView.setVisibility(costBusy || costShown ? VISIBLE : GONE);
        costProgress.setVisibility(costBusy ? VISIBLE : GONE);
        // A created order costs what the server says, a raised cost included; a draft, its
        // preliminary cost.
        OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
        Order order = OrderManager.getInstance().getCurrentOrder();
        costText.setText(costBusy ? getContext().getString(R.string.order_content_cost_calculating)
                : order != null && order.getId() > 0 ? getContext().getString(R.string.order_content_cost_value, order.getCost())
                : preliminaryInfo != null ? getContext().getString(R.string.order_content_cost_value, preliminaryInfo.getCost())
                : getContext().getString(R.string.order_content_cost_ready));
        crewsView.setVisibility(crewListHidden && !noFreeCrew() ? GONE : VISIBLE);
        crewsView.setText(listItemSelected ? getContext().getString(R.string.order_content_crew_chosen)
                : CrewsManager.getInstance().isLoaded() && !CrewsManager.getInstance().hasCrews()
                ? getContext().getString(R.string.crews_nearby_none)
                : getContext().getString(R.string.order_content_choose_crew, getContext().getString(getTabName(currentTab))));
        detailsText.setText(scheduled ? R.string.order_content_scheduled : R.string.order_content_details);
        if (animatingTo == null) {
            detailsView.setVisibility(detailsShown ? VISIBLE : GONE);
            editView.setVisibility(editing ? VISIBLE : GONE);
        }
    }

    public void setOrderState(OrderState orderState) {
        this.orderState = orderState;
        if (orderState == OrderState.UPDATING_CREATED_ORDER_STATE) {
            hasOrder = true;
        }
        refresh();
    }

    public void setPlaceholders(PlaceHoldersType placeholders) {
        this.placeholders = placeholders;
        refresh();
    }

    public void setInfoText(String text) {
        infoText = text;
        refresh();
    }

    public TextView getTextInfoView() {
        return infoView;
    }

    /**
     * The part of the panel that fades while another panel takes its place.
     */
    public View getViewToAlphaAnimation() {
        return contentView;
    }

    public AnimatingState getAnimatingState() {
        return animatingState;
    }

    /**
     * Records the state the panel is in, once the screen has moved it there.
     */
    public void setAnimatingContainerState(AnimatingState state) {
        animatingState = state;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public boolean hasOrder() {
        return hasOrder;
    }

    public boolean isStatusMode() {
        return orderState == OrderState.UPDATING_CREATED_ORDER_STATE;
    }

    public boolean isSelectingCrew() {
        return orderState == OrderState.SELECTING_AVAILABLE_CREW;
    }

    /**
     * Whether the panel has a crew selection or an order's status to go back to.
     */
    public boolean isSelectionAvailable() {
        return isSelectingCrew() || hasOrder;
    }

    public boolean hasCrews() {
        return !crewListHidden;
    }

    public boolean isCrewListHidden() {
        return crewListHidden;
    }

    public boolean isExpanded() {
        return animatingState == AnimatingState.EXPANDED || animatingState == AnimatingState.MAXIMIZED;
    }

    /**
     * A panel that fills the screen has square corners.
     */
    public boolean hasRoundedCorners() {
        return animatingState != AnimatingState.MAXIMIZED;
    }

    public boolean isExpanding() {
        return animatingTo == AnimatingState.EXPANDED;
    }

    public boolean isCollapsing() {
        return animatingTo == AnimatingState.COLLAPSED;
    }

    public boolean isShowingStatus() {
        return animatingTo == AnimatingState.STATUS;
    }

    public boolean isShowingSelection() {
        return animatingTo == AnimatingState.SELECTION;
    }

    public boolean isMaximizing() {
        return animatingTo == AnimatingState.MAXIMIZED;
    }

    public boolean isMinimizing() {
        return animatingTo != null && animatingFrom == AnimatingState.MAXIMIZED;
    }

    public boolean isResizing() {
        return resizing;
    }

    public boolean isContentHiding() {
        return contentHiding;
    }

    public boolean isContentHidden() {
        return contentHidden;
    }

    /**
     * Whether the details or the address editor cover part of the content.
     */
    public boolean isOverlayShown() {
        return detailsShown || editing;
    }

    /**
     * Whether the panel covers the map.
     */
    public boolean isMapOverlayShown() {
        return editFullScreen || animatingState == AnimatingState.MAXIMIZED;
    }

    public boolean isDetailsShown() {
        return detailsShown;
    }

    /**
     * Whether the client opened the order's details.
     */
    public boolean isDetailsOpened() {
        return detailsOpened;
    }

    /**
     * Whether the details are coming in.
     */
    public boolean isShowingDetails() {
        return detailsShown && animatingTo == AnimatingState.EXPANDED;
    }

    /**
     * Whether the address editor shows within the panel.
     */
    public boolean isShowingEditor() {
        return editing && !editFullScreen;
    }

    public boolean isEditingOrder() {
        return editing;
    }

    /**
     * Whether the address editor fills the screen.
     */
    public boolean isEditorFullScreen() {
        return editFullScreen;
    }

    public boolean isPickingAddress() {
        return pickingAddress;
    }

    public boolean isHintVisible() {
        return hintView.getVisibility() == VISIBLE;
    }

    public void hideHint() {
        hintView.setVisibility(GONE);
    }

    public boolean isInfoExpanded() {
        return infoExpanded;
    }

    public void collapseInfo() {
        infoExpanded = false;
        refresh();
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        refresh();
    }

    public boolean isCostLoading() {
        return costLoading;
    }

    public void setCostLoading(boolean costLoading) {
        this.costLoading = costLoading;
        if (!costLoading) {
            calculating = false;
        }
        refresh();
    }

    /**
     * The preliminary cost has been asked for and is being calculated.
     */
    public void setCalculating(boolean calculating) {
        this.calculating = calculating;
        costLoading = calculating;
        refresh();
    }

    public void showPreliminaryCost() {
        costShown = true;
        refresh();
    }

    public boolean isWaitingForCrew() {
        return waitingForCrew;
    }

    public void setWaitingForCrew(boolean waitingForCrew) {
        this.waitingForCrew = waitingForCrew;
        refresh();
    }

    public void setOrderUpdating(boolean orderUpdating) {
        this.orderUpdating = orderUpdating;
        refresh();
    }

    /**
     * While set, an update of the order is under way and its progress shows.
     */
    public void setOrderUpdatedNow(boolean orderUpdatedNow) {
        this.orderUpdatedNow = orderUpdatedNow;
        refresh();
    }

    /**
     * The order has taken its update.
     */
    public void onOrderAccepted() {
        hasOrder = true;
        orderUpdating = false;
        stateText = R.string.order_content_accepted;
        refresh();
    }

    public void showArrivalState() {
        showStateText(R.string.order_content_arrival);
    }

    public void showArrivedState() {
        showStateText(R.string.order_content_arrived);
    }

    public void showOrderedState() {
        showStateText(R.string.order_content_ordered);
    }

    /**
     * Shows the search for a car, over the city's background.
     */
    public void showAutoSearch() {
        showStateText(R.string.order_content_auto_search);
        if (listener != null) {
            listener.updateBackgroundState(true);
        }
    }

    public void setCurrentTabsState(ListTab tab) {
        currentTab = tab;
        refresh();
    }

    public void showCrewsTabs() {
        crewListHidden = false;
        refresh();
        if (listener != null) {
            listener.setTabLayoutVisible(true);
        }
    }

    public void resetCrewsList() {
        listItemSelected = false;
        crewListHidden = false;
        refresh();
    }

    public void setListItemSelected(boolean selected) {
        listItemSelected = selected;
        refresh();
    }

    public void updateSelectedCrew() {
        refresh();
    }

    public void resetSelection() {
        listItemSelected = false;
        refresh();
    }

    public void showSelectedCrew() {
        crewListHidden = false;
        listItemSelected = true;
        refresh();
    }

    public void showCrewList() {
        crewListHidden = false;
        listItemSelected = false;
        refresh();
    }

    public void showControls() {
        controlsView.setVisibility(VISIBLE);
    }

    /**
     * Shows the crews section and the state, as crew selection has them.
     */
    public void showSelection() {
        crewListHidden = false;
        detailsShown = false;
        refresh();
    }

    /**
     * Shows the order's state without the crews.
     */
    public void showStatus() {
        crewListHidden = true;
        refresh();
        if (listener != null) {
            listener.setTabLayoutVisible(false);
        }
    }

    public void prepareStatusState() {
        hideHint();
        crewListHidden = true;
        refresh();
    }

    public void showStatusState() {
        showStatus();
        showControls();
    }

    /**
     * Shows only the info text and the state.
     */
    public void showCollapsed() {
        crewListHidden = true;
        detailsShown = false;
        controlsView.setVisibility(GONE);
        refresh();
        if (listener != null) {
            listener.setTabLayoutVisible(false);
        }
    }

    /**
     * Opens the order's details.
     */
    public void showOrderInfo() {
        detailsShown = true;
        detailsOpened = true;
        scheduled = false;
        refresh();
        detailsView.setAlpha(0f);
        detailsView.setVisibility(VISIBLE);
        animate(AnimatingState.EXPANDED, detailsView, 1f, null);
        if (listener != null) {
            listener.onLayoutChanged();
        }
    }

    public void showScheduledOrderInfo() {
        detailsShown = true;
        scheduled = true;
        refresh();
    }

    public void hideDetails() {
        detailsShown = false;
        detailsOpened = false;
        refresh();
        if (listener != null) {
            listener.setMapInteractive(true);
        }
    }

    /**
     * Hides the details, collapses the panel as a drag down does and has the bottom block come
     * back.
     */
    public void closeDetails() {
        hideDetails();
        if (listener != null) {
            listener.onBottomSheetReady();
            listener.onSheetCollapsed();
            listener.onBottomBlockExpand();
        }
    }

    /**
     * Opens the editor of the order's addresses, on the order's current copy of its route, within
     * the panel or over the whole screen; the screen's action button saves the changes.
     */
    public void showEditPanel(boolean fullScreen) {
        editing = true;
        editFullScreen = fullScreen;
        workCopy = OrderManager.getInstance().getOrderWorkCopy();
        if (workCopy == null) {
            workCopy = new OrderWorkCopy(Arrays.asList((Location) null, null));
        }
        editView.setAlpha(0f);
        editView.setVisibility(VISIBLE);
        if (fullScreen && screenHeight > 0) {
            ViewSizeUtils.setHeight(this, screenHeight);
        }
        animate(fullScreen ? AnimatingState.MAXIMIZED : AnimatingState.EXPANDED, editView, 1f, null);
        if (listener != null) {
            listener.setMainContainerDraggingState(false);
            listener.setSoftInputResize();
            listener.setActionButtonText(getContext().getString(R.string.order_content_save));
            listener.setActionButton(true, this::finishEditing);
        }
    }

    public void scrollToBottom() {
        scrollView.fullScroll(FOCUS_DOWN);
    }

    /**
     * The screen's confirm button has been pressed: the hint is no longer needed.
     */
    public void onConfirmClicked() {
        hideHint();
    }

    /**
     * Fades the content out for the chat, over a clear background.
     */
    public void prepareForChat() {
        contentHiding = true;
        animate(animatingState, contentView, 0f, () -> {
            contentHiding = false;
            contentHidden = true;
        });
        if (listener != null) {
            listener.setTransparentBackground();
        }
    }

    /**
     * Shows the content again after the chat, over the usual background.
     */
    public void restoreContent() {
        contentView.animate().cancel();
        contentView.setAlpha(1f);
        contentHiding = false;
        contentHidden = false;
        if (listener != null) {
            listener.updateBackgroundState(false);
        }
    }

    /**
     * Closes the details and the editor and shows the content, without telling the listener.
     */
    public void restoreState() {
        detailsShown = false;
        detailsOpened = false;
        editing = false;
        editFullScreen = false;
        pickingAddress = false;
        contentView.setAlpha(1f);
        contentHidden = false;
        refresh();
    }

    /**
     * Lets the panel follow its content's height again.
     */
    public void restoreLayout() {
        ViewSizeUtils.setHeight(this, ViewGroup.LayoutParams.WRAP_CONTENT);
        requestLayout();
    }

    /**
     * Brings the panel's height to its content's.
     */
    public void updateHeight() {
        int height = ViewSizeUtils.getContentHeight(this);
        if (height == 0 || height == getHeight()) {
            return;
        }
        resizing = true;
        Animator animator = ViewSizeUtils.heightAnimator(this, height);
        animator.setDuration(DURATION);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                resizing = false;
                ViewSizeUtils.setHeight(OrderContentView.this, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        animator.start();
    }

    /**
     * Closes the details and the editor, the panel animating down to its collapsed content.
     */
    public void collapse() {
        editing = false;
        editFullScreen = false;
        detailsOpened = false;
        View closing = detailsShown ? detailsView : editView;
        detailsShown = false;
        animate(AnimatingState.COLLAPSED, closing, 0f, this::showCollapsed);
    }

    public void stopAnimations() {
        contentView.animate().cancel();
        detailsView.animate().cancel();
        editView.animate().cancel();
        animatingTo = null;
        animatingFrom = null;
        contentHiding = false;
    }

    /**
     * Clears what the content shows and tells the listener the panels are reset.
     */
    public void clear() {
        orderState = null;
        infoText = null;
        stateText = 0;
        hasOrder = false;
        loading = false;
        costLoading = false;
        calculating = false;
        costShown = false;
        waitingForCrew = false;
        orderUpdating = false;
        orderUpdatedNow = false;
        listItemSelected = false;
        workCopy = null;
        init();
        if (listener != null) {
            listener.onPanelsReset();
        }
    }

    /**
     * Stops the content's animations and forgets the listener, once the screen is gone.
     */
    public void release() {
        stopAnimations();
        listener = null;
    }

    /**
     * The height of a crew's row.
     */
    public int getItemHeight() {
        return ViewSizeUtils.getFullHeight(crewsView);
    }

    /**
     * The height of the collapsed panel while a crew is chosen: the crews section and the controls.
     */
    public int getItemHeightForSelection() {
        return ViewSizeUtils.getFullHeight(crewsView) + ViewSizeUtils.getFullHeight(controlsView);
    }

    /**
     * The height of the collapsed panel following an order: the state and the controls.
     */
    public int getItemHeightForState() {
        return ViewSizeUtils.getFullHeight(statusView) + ViewSizeUtils.getFullHeight(controlsView);
    }

    public int getInfoTextHeight() {
        return ViewSizeUtils.getFullHeight(infoView);
    }

    /**
     * The height of the part of the panel on the screen.
     */
    public int getVisibleHeight() {
        Rect visible = new Rect();
        return getLocalVisibleRect(visible) ? visible.height() : 0;
    }

    private void pickAddress(AddressType addressType) {
        pickingAddress = true;
        workCopy.setCurrentPointIndex(addressType == AddressType.DEPARTURE ? 0 : workCopy.getPointsCount() - 1);
        if (listener != null) {
            listener.onAddressSelectionRequested(addressType, workCopy, this::onAddressConfirmed);
        }
    }

    private void onAddressConfirmed() {
        pickingAddress = false;
        if (listener != null) {
            listener.openOrderPanel();
            listener.setActionButton(true, this::finishEditing);
        }
    }

    /**
     * Closes the editor; the screen's action button goes, and the cost of the edited route, with
     * the order's crew type, is asked for.
     */
    private void finishEditing() {
        boolean wasFullScreen = editFullScreen;
        editing = false;
        editFullScreen = false;
        animate(AnimatingState.STATUS, editView, 0f, this::refresh);
        if (wasFullScreen) {
            animatingFrom = AnimatingState.MAXIMIZED;
            ViewSizeUtils.setHeight(this, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (listener == null) {
            return;
        }
        listener.setMainContainerDraggingState(true);
        listener.setSoftInputPan();
        listener.setActionButton(false, null);
        List<Location> route = new ArrayList<>();
        if (workCopy != null) {
            for (Location point : workCopy.getPoints()) {
                if (point != null) {
                    route.add(point);
                }
            }
        }
        if (!route.isEmpty()) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            listener.startPreliminaryCalculation(new OrderParams(route, order != null ? order.getCrewTypeId() : null));
        }
    }

    /**
     * The hide button hides a created order's panel through the screen; otherwise it hides the
     * panel until the screen's confirm button brings it back.
     */
    private void hidePanel() {
        if (listener == null) {
            return;
        }
        if (isStatusMode()) {
            listener.onHideOrderPanelRequested();
        } else {
            listener.onOrderPanelHide(this::show);
        }
    }

    private void showStateText(@StringRes int text) {
        stateText = text;
        refresh();
    }

    @StringRes
    private int getStatusText() {
        if (orderUpdating) {
            return R.string.order_content_updating;
        }
        if (waitingForCrew) {
            return R.string.order_content_waiting;
        }
        if (stateText != 0) {
            return stateText;
        }
        if (orderState == null) {
            return 0;
        }
        switch (orderState) {
            case ORDER_AUTO_SEARCH:
                return R.string.order_content_auto_search;
            case SELECTING_AVAILABLE_CREW:
                return listItemSelected ? R.string.order_content_crew_chosen
                        : noFreeCrew() ? R.string.crews_nearby_none : R.string.order_content_selecting;
            default:
                return R.string.order_content_order;
        }
    }

    /**
     * Whether the crews near a new order's pickup are loaded and none of them is free.
     */
    private boolean noFreeCrew() {
        return orderState == OrderState.SELECTING_AVAILABLE_CREW && CrewsManager.getInstance().isLoaded()
                && !CrewsManager.getInstance().hasCrews();
    }

    @StringRes
    private int getPlaceholderText(PlaceHoldersType type) {
        switch (type) {
            case AUTO_SEARCH:
                return R.string.order_content_placeholder_auto_search;
            case PRE_ORDER:
                return R.string.order_content_placeholder_pre_order;
            case ORDER_STATE:
                return R.string.order_content_placeholder_order;
            default:
                return R.string.order_content_placeholder_list;
        }
    }

    @StringRes
    private int getTabName(ListTab tab) {
        switch (tab) {
            case NEAREST:
            default:
                return R.string.crews_tab_nearest;
        }
    }

    /**
     * Takes the view to the alpha while the panel is animating to the state, then runs onEnd.
     */
    private void animate(AnimatingState to, View view, float alpha, Runnable onEnd) {
        animatingFrom = animatingState;
        animatingTo = to;
        view.animate().cancel();
        view.animate()
                .alpha(alpha)
                .setDuration(DURATION)
                .withEndAction(() -> {
                    animatingTo = null;
                    animatingFrom = null;
                    if (alpha == 0f && view != contentView) {
                        view.setVisibility(GONE);
                    }
                    if (onEnd != null) {
                        onEnd.run();
                    }
                })
                .start();
    }
}
