package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * The card authorisation by the payment provider's web form, whose address the payment manager holds. It shows its title.
 */
public class PaymentAuthActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, PaymentAuthActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plain_screen);
        ((TextView) findViewById(R.id.screen_title)).setText(R.string.payment_auth_screen_title);
    }
}
