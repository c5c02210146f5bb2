package ru.zenrenix.taxophone.ui.funds_filling;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * Filling the user's balance. It shows its title, and runs the action it was started with once
 * the user leaves it.
 */
public class FundsFillingActivity extends BaseActivity {

    /**
     * Kept statically, since an intent cannot carry it.
     */
    private static Runnable onClosed;

    /**
     * Opens the screen; onClosed, when not null, runs once the screen is finished.
     */
    public static void start(Context context, Runnable onClosed) {
        FundsFillingActivity.onClosed = onClosed;
        context.startActivity(new Intent(context, FundsFillingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plain_screen);
        ((TextView) findViewById(R.id.screen_title)).setText(R.string.funds_filling_screen_title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing() && onClosed != null) {
            Runnable action = onClosed;
            onClosed = null;
            action.run();
        }
    }
}
