package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.payment.PaymentManager;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * The card authorisation by the payment provider's web form, whose address the payment manager
 * holds: the form is loaded and filled in a WebView.
 */
public class PaymentAuthActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, PaymentAuthActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.payment_auth_screen_title);
        WebView form = new WebView(this);
        // The bank's form runs scripts and redirects within itself, which stay in this view.
        form.getSettings().setJavaScriptEnabled(true);
        form.setWebViewClient(new WebViewClient());
        setContentView(form);
        form.loadUrl(PaymentManager.getInstance().getAuthUrl());
    }
}
