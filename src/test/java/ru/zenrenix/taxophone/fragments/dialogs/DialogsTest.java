/*
 * Robolectric tests that show each dialog fragment in a real MainActivity, press its buttons or
 * list items, and check the callbacks through the shared calls list. show, press and pick each
 * idle the main looper after acting, so dismissals and listener calls have run before the next
 * assert. The order of entries in calls is asserted, so each test checks both which actions ran
 * and their sequence.
 */
package ru.zenrenix.taxophone.fragments.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialog;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.modes.OrderMode;
import ru.zenrenix.taxophone.view.view.model.MapPoint;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private MainActivity activity;
    /**
     * Every listener appends here; JUnit creates a fresh instance for each test method, so the
     * list starts empty every time.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void openHost() {
        // setup drives the activity to the resumed state so that its fragment manager can show
        // dialogs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void messageDialogButtonsRunTheirOwnActions() {
        MessageDialog single = new MessageDialog();
        single.setButtonText("OK");
        single.setOnButtonClickListener(() -> calls.add("button"));
        // Pressing positive runs the button listener set on the first dialog.
        press(show(single), AlertDialog.BUTTON_POSITIVE);

        MessageDialog neutral = new MessageDialog();
        neutral.setNeutralButtonText("OK");
        neutral.setNeutralButtonListener(() -> calls.add("neutral"));
        AlertDialog dialog = show(neutral);
        // A dialog with only neutral text set hides the positive button.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        press(dialog, AlertDialog.BUTTON_NEUTRAL);

        assertEquals(List.of("button", "neutral"), calls);
        // Both dialogs dismiss themselves once their button is pressed.
        assertFalse(single.isShown());
        assertFalse(neutral.isShown());
    }

    @Test
    public void insufficientFundsDialogsReportRefillOrClose() {
        // Two separate refill dialogs: positive reports refill and negative reports close. The
        // positive button of InsufficientFundsDialog then calls its close listener.
        press(show(refillDialog()), AlertDialog.BUTTON_POSITIVE);
        press(show(refillDialog()), AlertDialog.BUTTON_NEGATIVE);
        InsufficientFundsDialog pay = new InsufficientFundsDialog();
        pay.setOnCloseListener(() -> calls.add("exit"));
        press(show(pay), AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("refill", "close", "exit"), calls);
    }

    @Test
    public void cardAuthRefusesAnEmptyAmountAndPassesAnEnteredOne() {
        CardAuthDialog auth = new CardAuthDialog();
        auth.setListener(new CardAuthDialog.Listener() {
            @Override
            public void onCardAuthAmountEntered(String amount) {
                calls.add(amount);
            }
        });
        AlertDialog dialog = show(auth);
        EditText amount = dialog.findViewById(R.id.card_auth_amount);
        // Blank input counts as empty: no callback runs, the dialog stays open and the field shows
        // the error text.
        amount.setText("  ");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(calls.isEmpty());
        assertTrue(auth.isShown());
        assertEquals(activity.getString(R.string.card_auth_dialog_empty_amount), amount.getError().toString());

        // Surrounding spaces are trimmed before the amount is passed on, and the dialog then
        // closes.
        amount.setText(" 1.27 ");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("1.27"), calls);
        assertFalse(auth.isShown());
    }

    @Test
    public void crewAvailabilityConfirmsOrCancelsAndShowsTheNewMessageWhenReused() {
        CrewAvailabilityDialog availability = new CrewAvailabilityDialog();
        availability.setListener(new CrewAvailabilityDialog.Listener() {
            @Override
            public void onConfirm() {
                calls.add("confirm");
            }

            @Override
            public void onCancel() {
                calls.add("cancel");
            }
        });
        availability.setMessage("Two crews are free");
        // The same fragment is shown twice, and the second show must display the message set in
        // between.
        press(show(availability), AlertDialog.BUTTON_POSITIVE);

        availability.setMessage("No crews are free");
        AlertDialog dialog = show(availability);
        assertEquals("No crews are free", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Cancelling the dialog reports onCancel; idling lets the cancel callback run before the
        // check.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("confirm", "cancel"), calls);
    }

    @Test
    public void confirmActionsRunOnlyOnConfirm() {
        HoldConfirmDialog hold = new HoldConfirmDialog();
        hold.setTitle(R.string.select_crew_status_view_payment_type_changed_title);
        hold.setMessage(R.string.select_crew_status_view_hold_confirm_wait);
        hold.setButtonText(R.string.select_crew_status_view_hold_confirm_wait_ok_button);
        hold.setOnConfirmListener(() -> calls.add("check payment"));
        // The confirm listener runs on the positive press.
        press(show(hold), AlertDialog.BUTTON_POSITIVE);

        PreOrderDialog preOrder = new PreOrderDialog();
        preOrder.setOnConfirmListener(() -> calls.add("pre-order"));
        // The negative press adds nothing, and the positive press on the same fragment adds
        // pre-order.
        press(show(preOrder), AlertDialog.BUTTON_NEGATIVE);
        press(show(preOrder), AlertDialog.BUTTON_POSITIVE);

        assertEquals(List.of("check payment", "pre-order"), calls);
    }

    @Test
    public void launchTypeChoicesReportTheirModes() {
        List<OrderMode> modes = new ArrayList<>();
        // A fresh dialog for each pick: item 0 gives CREATING_NEW_ORDER and item 1 gives
        // CREATING_AUTO_SEARCH_ORDER.
        for (int item = 0; item < 2; item++) {
            LaunchTypeDialog launchType = new LaunchTypeDialog();
            launchType.setListener(new LaunchTypeDialog.Listener() {
                @Override
                public void onLaunchTypeSelected(OrderMode mode) {
                    modes.add(mode);
                }
            });
            pick(show(launchType), item);
        }
        assertEquals(List.of(OrderMode.CREATING_NEW_ORDER, OrderMode.CREATING_AUTO_SEARCH_ORDER), modes);
    }

    @Test
    public void roadEventCreationReportsThePickedTypeAtThePointOrIsIgnored() {
        MapPoint point = new MapPoint();
        point.setLatitude(55.75);
        point.setLongitude(37.61);
        RoadEventCreationDialog.Listener listener = new RoadEventCreationDialog.Listener() {
            @Override
            public void onEventIgnored() {
                calls.add("ignored");
            }

            @Override
            public void onEventReported(MapPoint reported, String type) {
                calls.add(type + " at " + reported.getLatitude() + "," + reported.getLongitude());
            }
        };
        // Round 0 picks the second type, which is reported with the point's coordinates; round 1
        // presses negative and is reported as ignored.
        for (int round = 0; round < 2; round++) {
            RoadEventCreationDialog creation = new RoadEventCreationDialog();
            creation.setListener(listener);
            creation.setRoadEvent(point);
            creation.setTypes(List.of("accident", "jam"));
            AlertDialog dialog = show(creation);
            if (round == 0) {
                pick(dialog, 1);
            } else {
                press(dialog, AlertDialog.BUTTON_NEGATIVE);
            }
        }
        assertEquals(List.of("jam at 55.75,37.61", "ignored"), calls);
    }

    private InsufficientFundsRefillDialog refillDialog() {
        InsufficientFundsRefillDialog dialog = new InsufficientFundsRefillDialog();
        dialog.setListener(new InsufficientFundsRefillDialog.Listener() {
            @Override
            public void onRefillClick() {
                calls.add("refill");
            }

            @Override
            public void onCloseClick() {
                calls.add("close");
            }
        });
        return dialog;
    }

    private AlertDialog show(BaseDialog dialog) {
        // Pending transactions are run so that getDialog no longer returns null when this method
        // returns.
        dialog.show(activity.getSupportFragmentManager(), null, activity);
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        // The cast relies on each dialog building an androidx AlertDialog.
        return (AlertDialog) dialog.getDialog();
    }

    private void press(AlertDialog dialog, int button) {
        // performClick runs the dialog's button handler, and idling then flushes anything the
        // handler posted, such as a dismiss.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pick(AlertDialog dialog, int item) {
        // With a null view, performItemClick passes item as both position and id to the dialog's
        // item listener.
        dialog.getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
