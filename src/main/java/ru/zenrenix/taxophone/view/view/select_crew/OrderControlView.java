package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringRes;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.orders.OrderManager;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimations;

/**
 * The order's controls under the panel: the order's stage, the confirm button of an order being
 * checked (a new order is made by the screen's action button) and the cancel button, and, while
 * expanded, the call button with its hint and the chat button with its unread counter. A tap on
 * the stage asks to expand or collapse. A stage shown because the state changed fades in; the
 * buttons follow the stage.
 */
public class OrderControlView extends LinearLayout {

    public interface SuccessCallback {

        void onSuccess();
    }

    public interface ErrorCallback {

        void onError(Throwable error);
    }

    public interface CancelCallback {

        void onCancel();
    }

    public interface Listener {

        void onCallAction();

        void onChatButtonClicked();

        void onCancelOrderRequested(SuccessCallback callback, ErrorCallback error);

        /**
         * The client confirms the order once the crew is found available.
         */
        void onConfirmOrderRequested(SuccessCallback callback, ErrorCallback error);

        /**
         * The client asks for a new order, by the screen's action button.
         */
        void onOrderRequested();

        /**
         * The client asks to expand (true) or collapse the controls.
         */
        void setControlsExpanded(boolean expanded);

        void onOrderDisabled();

        void onPanelExpanded();

        void onPanelCollapsed();

        /**
         * Whether the screen shows the error itself; otherwise the controls show that it failed.
         */
        boolean shouldHandleError(Throwable error);
    }

    /**
     * Where the order stands, as the controls show it.
     */
    private enum Stage {
        NEW(0),
        WAITING(R.string.order_control_waiting),
        SEARCH(R.string.order_control_search),
        CHECKING(R.string.order_control_checking),
        RESTORING(R.string.order_control_restoring),
        IN_PROGRESS(R.string.order_control_in_progress),
        ASSIGNED(R.string.order_control_assigned),
        ON_WAY(R.string.order_control_on_way),
        AT_PLACE(R.string.order_control_at_place),
        CANCELLED(R.string.order_control_cancelled);

        @StringRes
        private final int text;

        Stage(int text) {
            this.text = text;
        }
    }

    public final View topDivider;
    private final TextView statusView;
    private final ProgressBar progress;
    private final View buttonsView;
    private final View extraView;
    private final Button orderButton;
    private final Button cancelButton;
    private final Button callButton;
    private final TextView callHint;
    private final Button chatButton;
    private final TextView msgCount;
    private Listener listener;
    private Stage stage = Stage.NEW;
    private boolean expanded;
    private boolean cancelAvailable;

    public OrderControlView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundResource(R.color.panel_background);
        inflate(context, R.layout.view_order_control, this);
        topDivider = findViewById(R.id.order_control_divider);
        statusView = findViewById(R.id.order_control_status);
        progress = findViewById(R.id.order_control_progress);
        buttonsView = findViewById(R.id.order_control_buttons);
        extraView = findViewById(R.id.order_control_extra);
        orderButton = findViewById(R.id.order_control_order);
        cancelButton = findViewById(R.id.order_control_cancel);
        callButton = findViewById(R.id.order_control_call);
        callHint = findViewById(R.id.order_control_call_hint);
        chatButton = findViewById(R.id.order_control_chat);
        msgCount = findViewById(R.id.order_control_msg_count);
        statusView.setOnClickListener(v -> {
            if (listener != null) {
                listener.setControlsExpanded(!expanded);
            }
        });
        orderButton.setOnClickListener(v -> onOrderClick());
        cancelButton.setOnClickListener(v -> onCancelClick());
        callButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCallAction();
            }
        });
        chatButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onChatButtonClicked();
            }
        });
        refresh();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The unread messages counter on the chat button.
     */
    public TextView getMsgCount() {
        return msgCount;
    }

    public void setChatIcon(Drawable icon) {
        chatButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }

    /**
     * Turns every button on or off; turned off, the listener is told the order cannot be made.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        orderButton.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
        callButton.setEnabled(enabled);
        chatButton.setEnabled(enabled);
        if (!enabled && listener != null) {
            listener.onOrderDisabled();
        }
    }

    public void showWaiting() {
        show(Stage.WAITING, false, true);
    }

    public void showCrewsSearch(boolean changed) {
        show(Stage.SEARCH, changed, true);
    }

    public void showCheckingAvailability(boolean changed) {
        show(Stage.CHECKING, changed, true);
    }

    public void showRestoringState() {
        show(Stage.RESTORING, false, true);
    }

    public void showOrderState(boolean changed) {
        show(Stage.IN_PROGRESS, changed, false);
    }

    public void showCrewAssigned(boolean changed) {
        show(Stage.ASSIGNED, changed, false);
    }

    public void showCrewOnWay(boolean changed) {
        show(Stage.ON_WAY, changed, false);
    }

    public void showCrewAtPlace(boolean changed) {
        show(Stage.AT_PLACE, changed, false);
    }

    public void showCancelledState() {
        show(Stage.CANCELLED, true, false);
    }

    /**
     * Shows the buttons again once a request is over.
     */
    public void showActions() {
        buttonsView.setVisibility(VISIBLE);
        updateButtons();
    }

    public void hideProgress() {
        progress.setVisibility(GONE);
    }

    public void hideCallHint() {
        callHint.setVisibility(GONE);
    }

    /**
     * A crew on its way to the client, that of an accepted order, takes a call request.
     */
    public boolean isCallCrewAvailable() {
        return stage == Stage.IN_PROGRESS || stage == Stage.ASSIGNED || stage == Stage.ON_WAY;
    }

    /**
     * The driver waiting at the address is called directly.
     */
    public boolean isCallDriverAvailable() {
        return stage == Stage.AT_PLACE;
    }

    /**
     * Support is called at any stage of an order that is not cancelled.
     */
    public boolean isCallSupportAvailable() {
        return stage != Stage.NEW && stage != Stage.CANCELLED;
    }

    public void setCancelAvailable(boolean available) {
        cancelAvailable = available;
        updateButtons();
    }

    /**
     * Like setCancelAvailable, but the cancel button fades in or out.
     */
    public void updateCancelAvailability(boolean available) {
        boolean shown = isCancelShown();
        cancelAvailable = available;
        if (shown != isCancelShown()) {
            ViewAnimations.animateVisibility(cancelButton, isCancelShown(), null);
        }
    }

    public void expand() {
        expanded = true;
        extraView.setVisibility(VISIBLE);
        if (listener != null) {
            listener.onPanelExpanded();
        }
    }

    public void collapse() {
        onCollapsed();
        if (listener != null) {
            listener.onPanelCollapsed();
        }
    }

    /**
     * Takes the collapsed look, without telling the listener.
     */
    public void onCollapsed() {
        expanded = false;
        extraView.setVisibility(GONE);
    }

    /**
     * Hides the controls: the stage, the progress and the buttons.
     */
    public void close() {
        onCollapsed();
        stage = Stage.NEW;
        statusView.setText(null);
        progress.setVisibility(GONE);
        buttonsView.setVisibility(GONE);
    }

    /**
     * Takes the controls back to where a new order starts.
     */
    public void reset() {
        stage = Stage.NEW;
        cancelAvailable = false;
        msgCount.setText(null);
        msgCount.setVisibility(INVISIBLE);
        callHint.setVisibility(VISIBLE);
        onCollapsed();
        refresh();
    }

    public void resetCancelButton() {
        cancelButton.setEnabled(true);
        cancelButton.setText(R.string.order_control_cancel);
    }

    public void resetEditButton() {
        orderButton.setEnabled(true);
    }

    public void refresh() {
        statusView.setText(stage == Stage.NEW ? null : getContext().getString(stage.text));
        progress.setVisibility(GONE);
        buttonsView.setVisibility(VISIBLE);
        refreshControls();
    }

    /**
     * Puts the buttons back from any request, as the stage has them.
     */
    public void refreshControls() {
        resetCancelButton();
        resetEditButton();
        updateButtons();
    }

    /**
     * Shows the buttons the stage has.
     */
    public void updateButtons() {
        orderButton.setVisibility(stage == Stage.CHECKING && OrderManager.getInstance().isOrderCreated() ? VISIBLE : GONE);
        // A fade of the button still running would otherwise end on its old visibility.
        ViewAnimations.setVisible(cancelButton, isCancelShown(), null);
        boolean crewAssigned = stage == Stage.IN_PROGRESS || stage == Stage.ASSIGNED
                || stage == Stage.ON_WAY || stage == Stage.AT_PLACE;
        chatButton.setVisibility(crewAssigned ? VISIBLE : GONE);
        boolean callable = isCallCrewAvailable() || isCallDriverAvailable() || isCallSupportAvailable();
        callButton.setVisibility(callable ? VISIBLE : GONE);
        if (!isCallCrewAvailable()) {
            callHint.setVisibility(GONE);
        }
    }

    /**
     * Shows the buttons the stage has, fading them in when the state has changed.
     */
    public void updateButtons(boolean changed) {
        updateButtons();
        if (changed) {
            buttonsView.setAlpha(0f);
            ViewAnimations.animateVisibility(buttonsView, true, null);
        }
    }

    private void show(Stage stage, boolean changed, boolean inProgress) {
        this.stage = stage;
        statusView.setText(stage.text);
        progress.setVisibility(inProgress ? VISIBLE : GONE);
        if (changed) {
            statusView.setAlpha(0f);
            ViewAnimations.fade(statusView, true, null);
        }
        updateButtons();
    }

    private boolean isCancelShown() {
        return cancelAvailable && stage != Stage.CANCELLED;
    }

    /**
     * A failed confirmation says so on the stage line, whatever the screen shows of other errors.
     */
    private void onOrderClick() {
        if (listener == null) {
            return;
        }
        startRequest(orderButton);
        listener.onConfirmOrderRequested(this::onRequestDone, error -> {
            hideProgress();
            refreshControls();
            statusView.setText(R.string.order_control_confirm_failed);
        });
    }

    private void onCancelClick() {
        if (listener != null) {
            startRequest(cancelButton);
            listener.onCancelOrderRequested(this::refresh, this::onRequestFailed);
        }
    }

    private void startRequest(Button button) {
        button.setEnabled(false);
        progress.setVisibility(VISIBLE);
    }

    private void onRequestDone() {
        hideProgress();
        showActions();
        resetEditButton();
    }

    private void onRequestFailed(Throwable error) {
        hideProgress();
        refreshControls();
        if (listener == null || !listener.shouldHandleError(error)) {
            statusView.setText(R.string.order_control_failed);
        }
    }
}
