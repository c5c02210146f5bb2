package ru.zenrenix.taxophone.ui.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * The app's news. It shows its title; what to open is passed in the intent's extras.
 */
public class NewsActivity extends BaseActivity {

    private static final String EXTRA_UNREAD_ONLY = "unread_only";
    private static final String EXTRA_NEWS_ID = "news_id";
    private static final String EXTRA_CATEGORY_ID = "category_id";
    private static final String EXTRA_FROM_NOTIFICATION = "from_notification";

    /**
     * Opens the news; -1 for the news or the category means none in particular.
     */
    public static void start(Context context, boolean unreadOnly, int newsId, int categoryId, boolean fromNotification) {
        Intent intent = new Intent(context, NewsActivity.class);
        intent.putExtra(EXTRA_UNREAD_ONLY, unreadOnly);
        intent.putExtra(EXTRA_NEWS_ID, newsId);
        intent.putExtra(EXTRA_CATEGORY_ID, categoryId);
        intent.putExtra(EXTRA_FROM_NOTIFICATION, fromNotification);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plain_screen);
        ((TextView) findViewById(R.id.screen_title)).setText(R.string.news_screen_title);
    }
}
