/*
 * Top bar with a back button, a title and a menu button, inflated from view_top_bar. The title
 * text and the click listener take effect at once. The visibility and background-type setters only
 * store values, so nothing changes on screen until refresh applies the visibility and
 * applyBackground applies the colours. Callers set the values first and then call those two
 * methods.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.topbar.TopBarBackgroundType;

/**
 * The bar at the top of a screen: a back button, the title and a menu button. Settings take
 * effect on applyBackground and refresh.
 */
public class TopBarView extends LinearLayout {

    private final Button backButton;
    private final TextView titleView;
    private final Button menuButton;
    /**
     * Until showButtons is called, the back button and the title count as shown and the menu
     * button as hidden.
     */
    private boolean showBack = true;
    private boolean showMenu;
    private boolean shouldShowTitle = true;
    private TopBarBackgroundType backgroundType = TopBarBackgroundType.WHITE;
    private TopBarBackgroundType backBackgroundType = TopBarBackgroundType.WHITE;

    public TopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_top_bar, this);
        backButton = findViewById(R.id.top_bar_back);
        titleView = findViewById(R.id.top_bar_title);
        menuButton = findViewById(R.id.top_bar_menu);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Both buttons share this one listener, so it must tell them apart by the view it is given.
     */
    public void setClickListener(View.OnClickListener listener) {
        backButton.setOnClickListener(listener);
        menuButton.setOnClickListener(listener);
    }

    public void showButtons(boolean back, boolean menu) {
        showBack = back;
        showMenu = menu;
    }

    public void setShouldShowTitle(boolean shouldShowTitle) {
        this.shouldShowTitle = shouldShowTitle;
    }

    public void setBackgroundType(TopBarBackgroundType type) {
        backgroundType = type;
    }

    public void setBackBackgroundType(TopBarBackgroundType type) {
        backBackgroundType = type;
    }

    public void applyBackground() {
        // getColor is passed to ContextCompat.getColor, so each type holds a colour resource id,
        // resolved against this view's context.
        setBackgroundColor(ContextCompat.getColor(getContext(), backgroundType.getColor()));
        backButton.setBackgroundColor(ContextCompat.getColor(getContext(), backBackgroundType.getColor()));
    }

    public void refresh() {
        backButton.setVisibility(showBack ? VISIBLE : GONE);
        menuButton.setVisibility(showMenu ? VISIBLE : GONE);
        // A hidden title is made INVISIBLE, not GONE, so it keeps its space in the layout.
        titleView.setVisibility(shouldShowTitle ? VISIBLE : INVISIBLE);
    }
}
