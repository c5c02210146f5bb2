/*
 * The entry screen: it inflates the shared plain-screen layout and fills its title view with the
 * main-screen string. The static start helper opens it from any context.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * The app's main screen, which it is launched into. It shows its title.
 */
public class MainActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, MainActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView comes first so that the title view exists when it is looked up.
        setContentView(R.layout.activity_plain_screen);
        ((TextView) findViewById(R.id.screen_title)).setText(R.string.main_screen_title);
    }
}
