package ru.zenrenix.taxophone.view.activities;

import android.os.Bundle;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * The history of the user's orders. It shows its title.
 */
public class OrdersHistoryActivity extends BaseActivity {

    /**
     * What a screen opened from the orders history runs once it has done its part.
     */
    public interface Callback {
        void onComplete();

        default void execute() {
            onComplete();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plain_screen);
        ((TextView) findViewById(R.id.screen_title)).setText(R.string.orders_history_screen_title);
    }
}
