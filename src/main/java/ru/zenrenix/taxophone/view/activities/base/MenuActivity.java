package ru.zenrenix.taxophone.view.activities.base;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.view.activities.BundlesHistoryActivity;
import ru.zenrenix.taxophone.view.activities.OrdersActivity;

/**
 * A screen with the side menu: its content sits in a drawer layout, a floating menu button opens
 * the drawer while the menu is enabled, and the drawer's entries open the app's other screens.
 */
public abstract class MenuActivity extends BaseActivity {

    /**
     * The screen that hosts the menu; the drawer's header shows its title.
     */
    public enum Screen {
        SELECT_CREW_ACTIVITY(R.string.menu_screen_select_crew);

        @StringRes
        private final int title;

        Screen(@StringRes int title) {
            this.title = title;
        }
    }

    protected DrawerLayout drawerLayout;
    /**
     * While false the menu button does not open the drawer and updateMenu locks it closed.
     */
    protected boolean menuEnabled = true;
    protected View menuButton;
    /**
     * The floating layer over the content that holds the menu button.
     */
    protected View floatingView;
    /**
     * Run once by the next back press that is not spent on closing the drawer.
     */
    protected Runnable backPressedAction;

    private Screen menuScreen;
    private TextView menuTitle;

    protected void setMenuScreen(Screen screen) {
        menuScreen = screen;
    }

    /**
     * Shows the menu layout with the given layout inflated as its content.
     */
    protected void setContentLayout(@LayoutRes int layout) {
        setContentView(R.layout.activity_menu);
        drawerLayout = findViewById(R.id.menu_drawer_layout);
        menuButton = findViewById(R.id.menu_button);
        floatingView = findViewById(R.id.menu_floating_view);
        menuTitle = findViewById(R.id.menu_title);
        getLayoutInflater().inflate(layout, findViewById(R.id.menu_content), true);
        menuButton.setOnClickListener(view -> {
            if (menuEnabled) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });
        findViewById(R.id.menu_orders).setOnClickListener(view -> openFromMenu(() -> OrdersActivity.start(this)));
        findViewById(R.id.menu_bundles_history).setOnClickListener(view -> openFromMenu(() -> BundlesHistoryActivity.start(this)));
        findViewById(R.id.menu_news).setOnClickListener(view -> openFromMenu(() -> NewsActivity.start(this, false, -1, -1, false)));
        findViewById(R.id.menu_funds_filling).setOnClickListener(view -> openFromMenu(() -> FundsFillingActivity.start(this, null)));
        updateMenu();
    }

    /**
     * Shows the current screen's title in the drawer and locks the drawer closed while the menu
     * is disabled.
     */
    protected void updateMenu() {
        drawerLayout.setDrawerLockMode(menuEnabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        menuButton.setEnabled(menuEnabled);
        if (menuScreen != null) {
            menuTitle.setText(menuScreen.title);
        }
    }

    private void openFromMenu(Runnable start) {
        drawerLayout.closeDrawer(GravityCompat.START);
        start.run();
    }

    /**
     * An open drawer is closed and the pending back action dropped; otherwise the back action
     * runs before the default back handling.
     */
    @Override
    public void onBackPressed() {
        Runnable action = backPressedAction;
        backPressedAction = null;
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        if (action != null) {
            action.run();
        }
        super.onBackPressed();
    }
}
