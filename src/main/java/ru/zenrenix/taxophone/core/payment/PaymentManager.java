package ru.zenrenix.taxophone.core.payment;

import org.json.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Completable;
import io.reactivex.Single;
import ru.zenrenix.taxophone.core.orders.OrderManager;
import ru.zenrenix.taxophone.core.payment.models.GpayState;
import ru.zenrenix.taxophone.core.server.ServerApi;
import ru.zenrenix.taxophone.core.settings.models.ClientSettings;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardAuthInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

/**
 * The payment of the client's orders: the Google Pay hold and its refund (through
 * {@link GpayClient}), what the server says of each order's payment, the card's authorisation,
 * and the cost of an order.
 */
public class PaymentManager {

    private static final PaymentOptions NO_OPTIONS = new PaymentOptions(new JSONObject());

    private static PaymentManager instance;

    private final Map<Long, PaymentOptions> paymentOptions = new ConcurrentHashMap<>();
    private final Map<Long, CardAuthInfo> cardAuthInfos = new ConcurrentHashMap<>();
    private final Set<Long> failedPayments = ConcurrentHashMap.newKeySet();
    private volatile GpayState gpayState = new GpayState(null, 0);
    private volatile String authUrl;

    public static synchronized PaymentManager getInstance() {
        if (instance == null) {
            instance = new PaymentManager();
        }
        return instance;
    }

    /**
     * Holds the order's preliminary cost on the client's card with Google Pay; the cost is
     * calculated first when it is not known yet. A sum held already, not yet charged or given back,
     * is kept and not held twice.
     */
    public Single<GpayTransaction> loadGpayTransaction() {
        return Single.fromCallable(() -> {
            if (gpayState.isHoldActive()) {
                return gpayState.getTransaction();
            }
            OrderPreliminaryInfo info = getPreliminaryInfo();
            GpayTransaction transaction = GpayClient.getInstance().hold(info != null ? info.getCost() : 0);
            gpayState = new GpayState(transaction, 0);
            return transaction;
        });
    }

    /**
     * Ties the transaction held for a new order to the order the server created.
     */
    public void onOrderCreated(long orderId) {
        GpayState state = gpayState;
        if (state.getTransaction() != null && state.getOrderId() == 0) {
            gpayState = new GpayState(state.getTransaction(), orderId);
        }
    }

    /**
     * Gives back the sum held with Google Pay; emits the transaction as it is after that, or
     * EMPTY_TRAN when there is none.
     */
    public Single<GpayTransaction> cancelTransaction() {
        return Single.fromCallable(() -> {
            GpayState state = gpayState;
            if (state.getTransaction() == null) {
                return GpayTransaction.EMPTY_TRAN;
            }
            GpayTransaction refunded = GpayClient.getInstance().refund(state.getTransaction());
            gpayState = new GpayState(refunded, state.getOrderId());
            return refunded;
        });
    }

    /**
     * Releases the order's payment before the order is cancelled: a held sum is given back.
     */
    public Completable cancel() {
        return Completable.defer(() -> gpayState.isHoldActive()
                ? cancelTransaction().ignoreElement()
                : Completable.complete());
    }

    public GpayState getGpayState() {
        return gpayState;
    }

    /**
     * Whether the held sum was charged for the order.
     */
    public boolean isTransactionCompleted() {
        GpayTransaction transaction = gpayState.getTransaction();
        return transaction != null && transaction.isCharged();
    }

    /**
     * Asks the server how the order's payment stands and keeps what it says when reloadOptions is
     * set; emits false once the payment failed, true otherwise.
     */
    public Single<Boolean> checkPayment(Order order, boolean reloadOptions) {
        return Single.fromCallable(() -> {
            long orderId = order.getId();
            if (failedPayments.contains(orderId)) {
                return false;
            }
            JSONObject payment = ServerApi.getInstance().getPayment(orderId);
            if (reloadOptions) {
                paymentOptions.put(orderId, new PaymentOptions(payment));
                JSONObject auth = payment.optJSONObject("auth");
                if (auth != null) {
                    cardAuthInfos.put(orderId, new CardAuthInfo(auth));
                } else {
                    cardAuthInfos.remove(orderId);
                }
            }
            String state = payment.optString("state");
            GpayState gpay = gpayState;
            if ("paid".equals(state) && gpay.getOrderId() == orderId && gpay.isHoldActive()) {
                gpayState = new GpayState(gpay.getTransaction().withState(GpayTransaction.CHARGED), orderId);
            }
            if ("failed".equals(state)) {
                failedPayments.add(orderId);
                return false;
            }
            return true;
        });
    }

    /**
     * Whether the payment method of the order being put together can be used now for its
     * preliminary cost, calculated first when it is not known yet.
     */
    public Single<Boolean> checkPaymentAvailable() {
        return Single.fromCallable(() -> ServerApi.getInstance().getPaymentMethod(
                OrderManager.getInstance().getOrderDraft().getPaymentMethod(), getPreliminaryInfo().getCost())
                .optBoolean("available"));
    }

    /**
     * The draft's preliminary cost, calculated when it is not known yet. Blocks while it is.
     */
    private OrderPreliminaryInfo getPreliminaryInfo() {
        OrderManager orderManager = OrderManager.getInstance();
        OrderPreliminaryInfo info = orderManager.getPreliminaryInfo();
        return info != null ? info : orderManager.calculatePreliminaryCost(orderManager.getOrderRequest()).blockingGet();
    }

    public Single<Double> getOrderCost(long orderId) {
        return Single.fromCallable(() -> ServerApi.getInstance().getOrderCost(orderId).getDouble("cost"));
    }

    /**
     * What the server said last of the current order's payment; nothing said when there is none.
     */
    public PaymentOptions getPaymentOptions() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        PaymentOptions options = order != null ? paymentOptions.get(order.getId()) : null;
        return options != null ? options : NO_OPTIONS;
    }

    /**
     * How the current order's card has to be authorised, or null.
     */
    public CardAuthInfo getCardAuthInfo() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null ? cardAuthInfos.get(order.getId()) : null;
    }

    public ClientSettings getSettings() {
        return OrderManager.getInstance().getOrderSettings();
    }

    /**
     * Marks the order's payment failed; checks of it answer false until its status is reset.
     */
    public void onPaymentFailed(long orderId) {
        failedPayments.add(orderId);
    }

    public void resetPaymentStatus(long orderId) {
        failedPayments.remove(orderId);
        paymentOptions.remove(orderId);
    }

    /**
     * Forgets the Google Pay transaction held for the order.
     */
    public void resetHoldStatus(long orderId) {
        if (gpayState.getOrderId() == orderId) {
            gpayState = new GpayState(null, 0);
        }
    }

    /**
     * Confirms the current order's card by the amount the client read off it, and keeps what the
     * server says of the card's authorisation after that; fails when the server refuses the amount.
     */
    public Completable confirmCardAuth(String amount) {
        return Completable.fromAction(() -> {
            long orderId = OrderManager.getInstance().getCurrentOrder().getId();
            JSONObject payment = ServerApi.getInstance().confirmCardAuth(orderId, new JSONObject().put("amount", amount));
            cardAuthInfos.put(orderId, new CardAuthInfo(payment.getJSONObject("auth")));
        });
    }

    public void resetAuthStatus(long orderId) {
        cardAuthInfos.remove(orderId);
    }

    /**
     * Keeps the URL of the bank's form the card is authorised on, for the screen that opens it.
     */
    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public void clear() {
        paymentOptions.clear();
        cardAuthInfos.clear();
        failedPayments.clear();
        gpayState = new GpayState(null, 0);
        authUrl = null;
    }
}
