package ru.zenrenix.taxophone.core.orders;

import android.location.Location;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.processors.BehaviorProcessor;
import ru.zenrenix.taxophone.core.crew_types.CrewTypesManager;
import ru.zenrenix.taxophone.core.crews.CrewsManager;
import ru.zenrenix.taxophone.core.orders.api.errors.NoPhoneException;
import ru.zenrenix.taxophone.core.payment.PaymentManager;
import ru.zenrenix.taxophone.core.server.ServerApi;
import ru.zenrenix.taxophone.core.settings.SettingsManager;
import ru.zenrenix.taxophone.core.settings.models.ClientSettings;
import ru.zenrenix.taxophone.core.tracking.TrackingManager;
import ru.zenrenix.taxophone.core.updates.UpdateManager;
import ru.zenrenix.taxophone.domain.chat.ChatManager;
import ru.zenrenix.taxophone.domain.route.RouteManager;
import ru.zenrenix.taxophone.domain.trip.TripTracker;
import ru.zenrenix.taxophone.provider.chat_provider.models.ChatMessage;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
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
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.view.view.states.MarkersDisplayingType;

/**
 * The client's order: the draft being put together, its preliminary cost, the creation and its
 * outcome, and the created order followed from the server. While state updates are on, the order
 * is fetched on each tick of the update clock, together with the chat and the driver's position
 * when those updates are on too. Cancelling, rejecting, closing, rating and changing the order
 * go to the server.
 */
public class OrderManager {

    /**
     * The states of an order still looking for its crew.
     */
    private static final List<String> SEARCH_STATES = Arrays.asList(
            "unconfirmed", "new", "waiting_confirm", "in_queue", "driver_refused");
    /**
     * The states of an order that is over: nothing about it changes any more.
     */
    private static final List<String> OVER_STATES = Arrays.asList(
            "finished", "aborted", "calc_completed", "pay_type_defined", "canceled", "rejected", "closed");
    /**
     * The states in which the client may still cancel the order.
     */
    private static final List<String> CANCELLABLE_STATES = Arrays.asList(
            "unconfirmed", "new", "waiting_confirm", "in_queue", "driver_refused", "crew_assigned",
            "moving_to_source_address", "crew_at_place", "waiting_hold");
    /**
     * The setting that keeps the penalty the client owes beyond the order session.
     */
    private static final String PENALTY = "penalty";

    private static OrderManager instance;

    private final BehaviorProcessor<Boolean> stateUpdates = BehaviorProcessor.createDefault(false);
    private final Set<String> trackedOrders = ConcurrentHashMap.newKeySet();
    private final OrderDraft draft = new OrderDraft();
    private volatile boolean chatUpdates;
    private volatile Order currentOrder;
    private final AtomicLong orderFetches = new AtomicLong();
    private long orderFetchReceived;
    private volatile Order pendingOrder;
    private volatile Crew pendingCrew;
    private volatile OrderStateInfo orderStateInfo;
    private volatile OrderInfo orderInfo;
    private volatile OrderForCreatingResponse orderResponse;
    private volatile OrderPreliminaryInfo preliminaryInfo;
    private volatile ClientSettings orderSettings;
    private volatile OrderWorkCopy workCopy;
    private volatile Location lastLocation;
    private volatile List<ActiveOrder> activeOrders = Collections.emptyList();
    private volatile boolean penaltyShown;
    private volatile boolean orderLoaded;
    private volatile boolean closing;
    private volatile boolean autoSearchPending;
    private volatile boolean selectingAvailableCrew;
    private volatile boolean routeChanged;
    private volatile boolean holdNotified;

    public static synchronized OrderManager getInstance() {
        if (instance == null) {
            instance = new OrderManager();
        }
        return instance;
    }

    /**
     * Ends the order session: updates stop, the chat is forgotten, and the next getInstance starts
     * from an empty draft.
     */
    public static synchronized void reset() {
        if (instance != null) {
            instance.stopOrderUpdates();
        }
        ChatManager.getInstance().clear();
        instance = null;
    }

    // ---------- Settings ----------

    /**
     * Fetches the client's settings from the server.
     */
    public Completable loadOrderSettings() {
        return Completable.fromAction(() ->
                orderSettings = new ClientSettings(ServerApi.getInstance().getClientSettings()));
    }

    /**
     * The settings the server gave in this session, or else those stored last.
     */
    public ClientSettings getOrderSettings() {
        ClientSettings settings = orderSettings;
        return settings != null ? settings : SettingsManager.getInstance().getOrderSettings();
    }

    public boolean isCostRecalculationEnabled() {
        return getOrderSettings().isCostRecalculationEnabled();
    }

    public boolean isCrewsPanelPinned() {
        return SettingsManager.getInstance().isPanelLocked();
    }

    // ---------- The draft ----------

    public OrderDraft getOrderDraft() {
        return draft;
    }

    public OrderDraft getDraftOrder() {
        return getOrderDraft();
    }

    /**
     * Forgets the draft's comment, promo code, tips, acceleration, pre-order time and crew; the
     * addresses, options and payment method stay.
     */
    public void clearOrderDraft() {
        draft.clear();
    }

    public void resetAddresses() {
        draft.resetAddresses();
    }

    public void resetOptions() {
        draft.resetOptions();
    }

    public OrderOptions getOrderOptions() {
        return draft.getOptions();
    }

    public void setDestinationLocation(Location destination) {
        draft.setDestination(destination);
    }

    /**
     * The device's location as the screen last got it, where crews are looked for while the
     * draft has no pickup point.
     */
    public void setLastLocation(Location location) {
        lastLocation = location;
    }

    /**
     * The pickup point: the order's, the draft's, or else the client's last location; null when
     * none is known.
     */
    public Location getDeparturePoint() {
        Order order = currentOrder;
        if (order != null && !order.getRoute().isEmpty()) {
            return order.getRoute().get(0);
        }
        List<Location> route = draft.getRoute();
        return !route.isEmpty() ? route.get(0) : lastLocation;
    }

    /**
     * What the cost of the draft is calculated from.
     */
    public OrderParams getOrderRequest() {
        CrewType type = draft.getCrewType();
        return new OrderParams(draft.getRoute(), type != null ? type.getId() : null);
    }

    /**
     * Emits what the cost is calculated from each time the draft changes.
     */
    public Observable<OrderParams> observeOrderRequestChanges() {
        return draft.observeChanges().map(changed -> getOrderRequest());
    }

    public boolean isGpayPayment() {
        return OrderDraft.PAYMENT_GPAY.equals(draft.getPaymentMethod());
    }

    /**
     * Whether the payment method has to be checked before the order is created: any online payment
     * where the server takes it.
     */
    public boolean isPaymentCheckRequired() {
        return getOrderSettings().isOnlinePaymentEnabled()
                && !OrderDraft.PAYMENT_CASH.equals(draft.getPaymentMethod());
    }

    /**
     * Applies the promo code of a link such as taxophone://order?promo=CODE to the draft; emits
     * the server's description of it.
     */
    public Single<String> handleDeepLink(Uri link) {
        return Single.fromCallable(() -> {
            String code = link.getQueryParameter("promo");
            if (code == null || code.isEmpty()) {
                throw new IllegalArgumentException("No promo code in " + link);
            }
            return code;
        }).flatMap(this::applyPromoCode);
    }

    /**
     * Looks the promo code up and puts it in the draft; emits the server's description of it. An
     * unknown code fails and stays out of the draft.
     */
    public Single<String> applyPromoCode(String code) {
        return Single.fromCallable(() -> {
            JSONObject promo = ServerApi.getInstance().getPromoCode(code);
            draft.setPromoCode(code);
            return promo.optString("description");
        });
    }

    // ---------- Crews ----------

    public Crew getSelectedCrew() {
        return draft.getSelectedCrew();
    }

    public void setSelectedCrew(Crew crew) {
        draft.setSelectedCrew(crew);
    }

    public boolean hasSelectedCrew() {
        return getSelectedCrew() != null;
    }

    public void clearSelectedCrew() {
        setSelectedCrew(null);
    }

    /**
     * The crew asked for the existing order, sent with its next change.
     */
    public void setPendingCrew(Crew crew) {
        pendingCrew = crew;
    }

    public void applySelectedCrew(Crew crew) {
        setPendingCrew(crew);
    }

    /**
     * The crew the server assigned to the current order, or null while it looks for one.
     */
    public Crew getAssignedCrew() {
        Order order = currentOrder;
        return order != null && !SEARCH_STATES.contains(order.getState()) ? order.getCrew() : null;
    }

    public boolean hasAssignedCrew() {
        return getAssignedCrew() != null;
    }

    public CrewInfo getCrewInfo() {
        Order order = currentOrder;
        return order != null ? order.getCrewInfo() : null;
    }

    public Crew getTrackedCrew() {
        return TrackingManager.getInstance().getTrackedCrew();
    }

    /**
     * Whether the client picks the crew: crew choice is on and there is no order yet, or the
     * order's crew turned out busy.
     */
    public boolean isCrewSelectionEnabled() {
        return getOrderSettings().isCrewChoiceEnabled() && (currentOrder == null || selectingAvailableCrew);
    }

    public void setSelectingAvailableCrew(boolean selecting) {
        selectingAvailableCrew = selecting;
    }

    /**
     * Whether the crew asked for (or chosen in the draft) is free to take the order at its pickup
     * point; without one, whether any crew is.
     */
    public Single<Boolean> checkCrewAvailability() {
        Crew crew = pendingCrew != null ? pendingCrew : draft.getSelectedCrew();
        Location point = getDeparturePoint();
        if (crew == null || point == null) {
            return checkCrewsAvailability();
        }
        return CrewsManager.getInstance().checkCrewAvailability(crew, point);
    }

    /**
     * Whether any free crew can take the current order, or the draft at its pickup point.
     */
    public Single<Boolean> checkCrewsAvailability() {
        if (isOrderCreated()) {
            return CrewsManager.getInstance().checkOrderCrewsAvailability(currentOrder.getId());
        }
        Location point = getDeparturePoint();
        if (point == null) {
            return Single.error(new IllegalStateException("No pickup point to look for crews at"));
        }
        return CrewsManager.getInstance().checkCrewsAvailability(point, getOrderRequest().getCrewTypeId());
    }

    public void clearCrews() {
        CrewsManager.getInstance().clear();
    }

    /**
     * Stops following the driver's position.
     */
    public void clearDriver() {
        TrackingManager.getInstance().stop();
    }

    public void clearCrewState() {
        clearSelectedCrew();
        pendingCrew = null;
        clearDriver();
    }

    // ---------- Preliminary cost ----------

    public boolean canCalculate() {
        return !draft.getRoute().isEmpty();
    }

    /**
     * Asks the server what the route would cost with the draft's promo code, tips and
     * acceleration; the answer is kept, and so is the penalty it includes.
     */
    public Single<OrderPreliminaryInfo> calculatePreliminary(OrderParams params) {
        return Single.fromCallable(() -> {
            JSONObject request = new JSONObject()
                    .put("route", OrderDraft.routeToJson(params.getRoute()))
                    .put("crew_type_id", params.getCrewTypeId() != null ? params.getCrewTypeId() : JSONObject.NULL)
                    .put("promo_code", draft.getPromoCode() != null ? draft.getPromoCode() : JSONObject.NULL)
                    .put("tips", draft.getTips())
                    .put("acceleration", draft.getAcceleration());
            OrderPreliminaryInfo info = new OrderPreliminaryInfo(
                    ServerApi.getInstance().calculatePreliminaryCost(request));
            preliminaryInfo = info;
            setPenalty(info.getPenalty());
            return info;
        });
    }

    public Single<OrderPreliminaryInfo> calculatePreliminaryCost(OrderParams params) {
        return calculatePreliminary(params);
    }

    public OrderPreliminaryInfo getPreliminaryInfo() {
        return preliminaryInfo;
    }

    public void clearPreliminaryInfo() {
        preliminaryInfo = null;
    }

    // ---------- Creating the order ----------

    /**
     * Sends the draft to the server. When the order is created it becomes the current order and
     * is tracked; other outcomes leave the draft as it is.
     */
    public Single<OrderForCreatingResponse> createOrder() {
        return Single.fromCallable(() -> {
            JSONObject request = draft.toJson();
            if (pendingCrew != null) {
                request.put("crew_id", pendingCrew.getId());
            }
            if (isGpayPayment()) {
                GpayTransaction transaction = PaymentManager.getInstance().loadGpayTransaction().blockingGet();
                request.put("gpay_transaction", new JSONObject()
                        .put("id", transaction.getId() != null ? transaction.getId() : JSONObject.NULL)
                        .put("amount", transaction.getAmount())
                        .put("state", transaction.getState()));
            }
            OrderForCreatingResponse response = new OrderForCreatingResponse(
                    ServerApi.getInstance().createOrder(request));
            orderResponse = response;
            if (response.isCreated()) {
                fetchOrder(response.getOrderId());
                onOrderSent();
                trackOrder(String.valueOf(response.getOrderId()));
                PaymentManager.getInstance().onOrderCreated(response.getOrderId());
            }
            return response;
        });
    }

    /**
     * Keeps the creation's answer, which confirmOrder acts on after a warning.
     */
    public void setOrderResponse(OrderForCreatingResponse response) {
        orderResponse = response;
    }

    public void setCreateOrderResponse(OrderForCreatingResponse response) {
        setOrderResponse(response);
    }

    /**
     * Confirms the order a warning held back (or else the current order); it becomes the current
     * order.
     */
    public Completable confirmOrder() {
        return Completable.fromAction(() -> {
            OrderForCreatingResponse response = orderResponse;
            boolean warned = response != null && OrderForCreatingResponse.WARNING.equals(response.getStatus());
            long orderId = warned ? response.getOrderId() : requireOrderId();
            receive(new Order(ServerApi.getInstance().confirmOrder(orderId)));
            orderResponse = null;
            onOrderSent();
            trackOrder(String.valueOf(orderId));
        });
    }

    public boolean isOrderConfirmed() {
        Order order = currentOrder;
        return order != null && !"unconfirmed".equals(order.getState());
    }

    private void onOrderSent() {
        draft.setModified(false);
        draft.setAcceleration(0);
        pendingCrew = null;
        OrderStateInfo info = orderStateInfo;
        if (info != null) {
            info.setNeedsUpdate(true);
        }
    }

    // ---------- The current order ----------

    public Order getCurrentOrder() {
        return currentOrder;
    }

    public Order getCreatedOrder() {
        return getCurrentOrder();
    }

    public Order getOrder() {
        return getCurrentOrder();
    }

    public void setCurrentOrder(Order order) {
        currentOrder = order;
        orderStateInfo = order != null ? new OrderStateInfo(order.getState()) : null;
        closing = false;
        workCopy = null;
    }

    public void setActiveOrder(Order order) {
        setCurrentOrder(order);
    }

    /**
     * The order the screen is asked to open, such as the one left open on going back.
     */
    public void setPendingOrder(Order order) {
        pendingOrder = order;
    }

    public boolean hasOrder() {
        return currentOrder != null;
    }

    public boolean isOrderCreated() {
        Order order = currentOrder;
        return order != null && order.getId() > 0;
    }

    /**
     * The id of the current order, or of the order to open; -1 when there is none.
     */
    public long getOrderId() {
        Order order = currentOrder;
        if (order != null && order.getId() > 0) {
            return order.getId();
        }
        Order pending = pendingOrder;
        return pending != null ? pending.getId() : -1L;
    }

    /**
     * Whether the screen opens on an existing order: one is asked for, or the current order is not
     * over.
     */
    public boolean isRestoringOrder() {
        return pendingOrder != null || isOrderActive();
    }

    /**
     * Whether another order than the one on the screen was asked for.
     */
    public boolean isRecreateRequired() {
        Order pending = pendingOrder;
        Order order = currentOrder;
        return pending != null && order != null && pending.getId() != order.getId();
    }

    /**
     * Whether the current order is created and not over.
     */
    public boolean isOrderActive() {
        Order order = currentOrder;
        return order != null && order.getId() > 0 && !OVER_STATES.contains(order.getState());
    }

    public boolean isOrderLoaded() {
        return orderLoaded;
    }

    public boolean isClosing() {
        return closing;
    }

    public boolean isCrewSearchInProgress() {
        Order order = currentOrder;
        return order != null && (order.getCrew() == null || SEARCH_STATES.contains(order.getState()));
    }

    public boolean isCrewAtSourceAddress() {
        Order order = currentOrder;
        return order != null && (order.isCrewArrived() || "crew_at_place".equals(order.getState()));
    }

    public boolean isSpecialTransportOrder() {
        CrewType type = draft.getCrewType();
        Order order = currentOrder;
        return (type != null && type.isSpecialTransport())
                || (order != null && order.getSpecialTransportState() != null);
    }

    public OrderStateInfo getOrderStateInfo() {
        return orderStateInfo;
    }

    /**
     * What the server said to the last change of the order.
     */
    public OrderInfo getOrderInfo() {
        return orderInfo;
    }

    /**
     * The markers the map shows for the order as it stands, by name.
     */
    public String getMapState() {
        Order order = currentOrder;
        if (order == null) {
            return MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS.name();
        }
        if (isCrewSearchInProgress()) {
            return MarkersDisplayingType.RIPPLE_ANIMATION.name();
        }
        if ("client_inside".equals(order.getState())) {
            return MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS.name();
        }
        return MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS.name();
    }

    public void trackOrder(String orderId) {
        trackedOrders.add(orderId);
    }

    public boolean isOrderTracked(String orderId) {
        return trackedOrders.contains(orderId);
    }

    /**
     * Forgets the order: it is no longer tracked, counted or current.
     */
    public void removeOrder(long orderId) {
        trackedOrders.remove(String.valueOf(orderId));
        List<ActiveOrder> remaining = new ArrayList<>();
        for (ActiveOrder order : activeOrders) {
            if (order.getId() != orderId) {
                remaining.add(order);
            }
        }
        activeOrders = remaining;
        Order order = currentOrder;
        if (order != null && order.getId() == orderId) {
            setCurrentOrder(null);
        }
        Order pending = pendingOrder;
        if (pending != null && pending.getId() == orderId) {
            pendingOrder = null;
        }
    }

    public void clearOrder() {
        setCurrentOrder(null);
        pendingOrder = null;
        orderResponse = null;
        orderInfo = null;
        orderLoaded = false;
    }

    public void clearOrderState() {
        clearOrder();
    }

    public void clearPayment() {
        PaymentManager.getInstance().clear();
    }

    /**
     * Forgets the chat and the payment notices of the trip.
     */
    public void clearTripState() {
        ChatManager.getInstance().clear();
        holdNotified = false;
    }

    /**
     * Before the screen goes back with an order open: updates stop, and the order is kept to be
     * opened again.
     */
    public void prepareBackNavigation() {
        stopOrderUpdates();
        pendingOrder = currentOrder;
    }

    public boolean isAutoSearchPending() {
        return autoSearchPending;
    }

    /**
     * Whether the screen opens on a new order for which the server looks for a crew itself.
     */
    public void setAutoSearchPending(boolean pending) {
        autoSearchPending = pending;
    }

    public boolean isHoldNotified() {
        return holdNotified;
    }

    public void setHoldNotified() {
        holdNotified = true;
    }

    // ---------- Following the order ----------

    /**
     * Emits the current order as the server has it, on each tick of the update clock while state
     * updates are on (started by startOrderTracking and the resets, stopped by the stops).
     */
    public Flowable<Order> observeOrder() {
        return stateUpdates.switchMap(on -> on ? UpdateManager.getInstance().ticks() : Flowable.<Long>empty())
                .onBackpressureDrop()
                .concatMapMaybe(tick -> Maybe.fromCallable(() -> {
                    long orderId = getOrderId();
                    return orderId != -1 ? fetchOrder(orderId) : null;
                }));
    }

    /**
     * Emits the client's orders that are not over on each tick of the update clock.
     */
    public Flowable<List<ActiveOrder>> observeOrderStates() {
        return UpdateManager.getInstance().ticks()
                .concatMapSingle(tick -> Single.fromCallable(() -> {
                    JSONArray array = ServerApi.getInstance().getActiveOrders();
                    List<ActiveOrder> orders = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        orders.add(new ActiveOrder(array.optJSONObject(i)));
                    }
                    activeOrders = Collections.unmodifiableList(orders);
                    return activeOrders;
                }));
    }

    public int getActiveOrdersCount() {
        return activeOrders.size();
    }

    /**
     * Fetches the order, makes it the current one and emits its id.
     */
    public Single<Long> loadOrder(long orderId) {
        return Single.fromCallable(() -> {
            fetchOrder(orderId);
            orderLoaded = true;
            return orderId;
        });
    }

    /**
     * Fetches the current order once.
     */
    public Completable refreshOrderState() {
        return Completable.fromAction(() -> {
            long orderId = getOrderId();
            if (orderId != -1) {
                fetchOrder(orderId);
            }
        });
    }

    private Order fetchOrder(long orderId) throws Exception {
        long fetch = orderFetches.incrementAndGet();
        Order order = new Order(ServerApi.getInstance().getOrder(orderId));
        synchronized (this) {
            // An answer that comes after a later fetch's answer is out of date: the later one stays.
            if (fetch < orderFetchReceived && currentOrder != null && currentOrder.getId() == orderId) {
                return currentOrder;
            }
            orderFetchReceived = fetch;
            receive(order);
        }
        if (chatUpdates && isChatAvailable()) {
            ChatManager.getInstance().loadMessages(orderId);
        }
        return order;
    }

    private void receive(Order order) {
        Order previous = currentOrder;
        OrderStateInfo info = orderStateInfo;
        currentOrder = order;
        boolean another = previous == null || previous.getId() != order.getId();
        if (another || info == null) {
            orderStateInfo = new OrderStateInfo(order.getState());
            closing = false;
            workCopy = null;
        } else {
            info.setStatus(order.getState());
        }
        if (pendingOrder != null && pendingOrder.getId() == order.getId()) {
            pendingOrder = null;
        }
        if (another || RouteManager.getInstance().getRoute().isEmpty()) {
            RouteManager.getInstance().setRoute(order.getRoute());
        }
        TrackingManager.getInstance().onCrewUpdated(order.getCrew());
        TripTracker.getInstance().onOrderUpdated(order);
    }

    /**
     * Follows the current order: its state, its chat and its driver's position.
     */
    public void startOrderTracking() {
        Order order = currentOrder;
        if (order != null && order.getId() > 0) {
            trackOrder(String.valueOf(order.getId()));
        }
        resetUpdates();
    }

    /**
     * Turns every update of the order on again; the next tick fetches it.
     */
    public void resetUpdates() {
        chatUpdates = true;
        TrackingManager.getInstance().start();
        CrewsManager.getInstance().setUpdatesEnabled(true);
        stateUpdates.onNext(true);
    }

    /**
     * Turns the state updates on again and fetches the order at once.
     */
    public void resetStatusUpdates() {
        stateUpdates.onNext(true);
    }

    public void stopOrderUpdates() {
        stateUpdates.onNext(false);
        chatUpdates = false;
        TrackingManager.getInstance().stop();
    }

    public void stopStateUpdates() {
        stateUpdates.onNext(false);
    }

    public void stopChatUpdates() {
        chatUpdates = false;
    }

    public void stopCrewLocationUpdates() {
        TrackingManager.getInstance().stop();
    }

    public void stopCrewsUpdates() {
        CrewsManager.getInstance().setUpdatesEnabled(false);
    }

    // ---------- Chat ----------

    /**
     * Whether the client can write to the driver: a crew is assigned, the order has a chat and is
     * not over.
     */
    public boolean isChatAvailable() {
        Order order = currentOrder;
        return order != null && hasAssignedCrew() && order.getChatId() != null
                && !OVER_STATES.contains(order.getState());
    }

    /**
     * Whether the server lets the client chat and the chat is available.
     */
    public boolean isChatEnabled() {
        return getOrderSettings().isChatEnabled() && isChatAvailable();
    }

    public List<ChatMessage> getChatMessages() {
        return ChatManager.getInstance().getMessages();
    }

    public int getUnreadMessagesCount() {
        return ChatManager.getInstance().getUnreadCount();
    }

    /**
     * The id of the chat on the screen, or null when it is closed.
     */
    public void setActiveChat(String chatId) {
        ChatManager.getInstance().setActiveChat(chatId);
    }

    // ---------- Cancelling, closing and rating ----------

    public boolean canCancelOrder() {
        Order order = currentOrder;
        return order != null && order.getId() > 0 && CANCELLABLE_STATES.contains(order.getState()) && !closing;
    }

    /**
     * Cancels the order on the server; a cancellation after the crew was assigned costs a penalty,
     * which is kept past the session's reset. Without a created order there is nothing to cancel.
     */
    public Completable cancelOrder() {
        return Completable.fromAction(() -> {
            long orderId = getOrderId();
            if (orderId == -1) {
                return;
            }
            closing = true;
            JSONObject answer = ServerApi.getInstance().cancelOrder(orderId);
            receive(new Order(answer.getJSONObject("order")));
            double newPenalty = answer.optDouble("penalty", 0);
            if (newPenalty > 0) {
                penaltyShown = false;
                setPenalty(newPenalty);
            }
        });
    }

    /**
     * Refuses the order as it stands (its crew, or the changed cost a warning held back); it ends
     * without a penalty.
     */
    public Completable rejectOrder() {
        return Completable.fromAction(() -> {
            OrderForCreatingResponse response = orderResponse;
            boolean warned = response != null && OrderForCreatingResponse.WARNING.equals(response.getStatus());
            closing = true;
            receive(new Order(ServerApi.getInstance().rejectOrder(warned ? response.getOrderId() : requireOrderId())));
            orderResponse = null;
        });
    }

    /**
     * Closes the order that is over, so it is no longer among the client's orders.
     */
    public Completable closeOrder() {
        return Completable.fromAction(() -> {
            long orderId = requireOrderId();
            closing = true;
            receive(new Order(ServerApi.getInstance().closeOrder(orderId)));
            removeOrder(orderId);
        });
    }

    /**
     * Rates the finished trip from 1 to 5, with the client's comment.
     */
    public Completable rateOrder(int rating, String comment) {
        return Completable.fromAction(() -> ServerApi.getInstance().rateOrder(requireOrderId(),
                new JSONObject().put("rating", rating).put("comment", comment != null ? comment : JSONObject.NULL)));
    }

    /**
     * Asks the server to connect the client and the driver by phone; fails with NoPhoneException
     * when it has no phone for one of them.
     */
    public Completable requestCall() {
        return Completable.fromAction(() -> {
            try {
                ServerApi.getInstance().requestCall(requireOrderId());
            } catch (IOException e) {
                if (String.valueOf(NoPhoneException.CODE).equals(e.getMessage())) {
                    throw new NoPhoneException();
                }
                throw e;
            }
        });
    }

    private long requireOrderId() {
        long orderId = getOrderId();
        if (orderId == -1) {
            throw new IllegalStateException("There is no order");
        }
        return orderId;
    }

    private void setPenalty(double newPenalty) {
        SettingsManager.getInstance().getPreferences().edit().putFloat(PENALTY, (float) newPenalty).apply();
    }

    /**
     * Whether the client owes a penalty for a cancelled order.
     */
    public boolean hasPenalty() {
        return SettingsManager.getInstance().getPreferences().getFloat(PENALTY, 0) > 0;
    }

    /**
     * Whether the client owes a penalty they have not been told of.
     */
    public boolean isPenaltyPending() {
        return hasPenalty() && !penaltyShown;
    }

    public boolean isPenaltyShown() {
        return penaltyShown;
    }

    public void setPenaltyShown() {
        penaltyShown = true;
    }

    // ---------- Changing the order ----------

    /**
     * The copy of the order's route that the client edits; made from the order when first asked
     * for, which starts the editing.
     */
    public OrderWorkCopy getOrderWorkCopy() {
        Order order = currentOrder;
        if (workCopy == null && order != null) {
            workCopy = new OrderWorkCopy(order.getRoute());
        }
        return workCopy;
    }

    public boolean isOrderEditing() {
        return workCopy != null;
    }

    /**
     * Drops the route being edited, unsaved.
     */
    public void dropOrderWorkCopy() {
        workCopy = null;
    }

    /**
     * Whether the order was changed: its addresses; or, for ALL, also its options, comment,
     * payment or tips (the draft marked modified), its acceleration or the crew asked for.
     */
    public boolean hasChanges(OrderParams.ChangeType type) {
        Order order = currentOrder;
        OrderWorkCopy copy = workCopy;
        boolean addresses = order != null && copy != null && !sameRoute(copy.getPoints(), order.getRoute());
        if (type == OrderParams.ChangeType.ADDRESSES) {
            return addresses;
        }
        return addresses || draft.isModified() || draft.getAcceleration() > 0 || pendingCrew != null;
    }

    private static boolean sameRoute(List<Location> first, List<Location> second) {
        if (first.size() != second.size()) {
            return false;
        }
        for (int i = 0; i < first.size(); i++) {
            if (first.get(i).getLatitude() != second.get(i).getLatitude()
                    || first.get(i).getLongitude() != second.get(i).getLongitude()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the order can still be changed: it is created, not over and not being closed.
     */
    public boolean canUpdate() {
        Order order = currentOrder;
        return order != null && order.getId() > 0 && !OVER_STATES.contains(order.getState()) && !closing;
    }

    /**
     * Sends the order's changes: the edited route, the draft's options, comment, payment, tips
     * and acceleration, and the crew asked for. Emits the order as it is after the server's
     * answer, which getOrderInfo tells: taken, or refused with the server's message (the order
     * keeps its crew type then).
     */
    public Single<Order> updateOrder() {
        return Single.fromCallable(() -> {
            Order order = currentOrder;
            if (order == null || order.getId() <= 0) {
                throw new IllegalStateException("There is no created order");
            }
            OrderWorkCopy copy = workCopy;
            boolean addressesChanged = hasChanges(OrderParams.ChangeType.ADDRESSES);
            JSONObject changes = draft.toJson();
            if (!draft.isPaymentMethodPicked()) {
                // The client kept the payment method: what the server set since stays.
                changes.remove("payment_method");
            }
            changes.put("route", OrderDraft.routeToJson(copy != null ? copy.getPoints() : order.getRoute()));
            changes.put("crew_id", pendingCrew != null ? pendingCrew.getId() : JSONObject.NULL);
            JSONObject answer = ServerApi.getInstance().updateOrder(order.getId(), changes);
            if (!"ok".equals(answer.optString("result"))) {
                orderInfo = new OrderInfo(CrewTypesManager.getInstance().findCrewType(order.getCrewTypeId()),
                        new OrderInfo.StateResult(OrderInfo.RESULT_ERROR, answer.optString("message")));
                return order;
            }
            Order updated = new Order(answer.getJSONObject("order"));
            receive(updated);
            orderInfo = new OrderInfo(CrewTypesManager.getInstance().findCrewType(updated.getCrewTypeId()),
                    new OrderInfo.StateResult(OrderInfo.RESULT_SUCCESS, null));
            if (addressesChanged) {
                routeChanged = true;
                RouteManager.getInstance().setRoute(updated.getRoute());
            }
            workCopy = null;
            onOrderSent();
            return updated;
        });
    }

    /**
     * Whether the last change moved the order's addresses, and the map has not redrawn its route.
     */
    public boolean isRouteChanged() {
        return routeChanged;
    }

    public void resetRouteChanged() {
        routeChanged = false;
    }

    /**
     * Forgets the route on the map and the route being edited.
     */
    public void clearRoute() {
        RouteManager.getInstance().clear();
        workCopy = null;
        routeChanged = false;
    }

    public void clearRouteState() {
        clearRoute();
    }
}
