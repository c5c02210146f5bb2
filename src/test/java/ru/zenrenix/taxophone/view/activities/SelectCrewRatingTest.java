/*
 * Takes an order through a crew assignment and a started trip, opens the activity, then has the
 * stub finish the trip and calculate its cost, rates the trip four stars in the dialog that
 * appears, and checks that the rating is stored, the order is closed and MainActivity is started.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.zenrenix.taxophone.R;

/**
 * Rating the trip once its cost is calculated, which closes the order.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewRatingTest extends SelectCrewActivityTestBase {

    @Test
    public void theCalculatedTripIsRatedAndTheOrderClosed() throws Exception {
        long orderId = createOrder();
        server.assignCrew(orderId, CREW);
        server.startTrip(orderId);
        open();
        // The trip is finished and its cost calculated only after the activity is open, so the app
        // has to notice the change by itself, and the stub accepts a rating only while the order
        // is finished or calc_completed.
        server.finishTrip(orderId);
        server.calculateCost(orderId);
        tick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.rate_trip_stars)).setRating(4);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(activity::isFinishing);
        assertEquals(4, server.getOrderRating(orderId));
        assertEquals("closed", server.getOrderState(orderId));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
