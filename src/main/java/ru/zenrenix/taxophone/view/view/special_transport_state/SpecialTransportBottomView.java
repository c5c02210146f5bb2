/*
 * Holds a state button and an attributes button, and each forwards its tap to the listener when
 * one is set. The display type decides whether the attributes button is shown. setDisplayType only
 * stores that type, so the change appears only after refresh is called.
 */
package ru.zenrenix.taxophone.view.view.special_transport_state;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

import ru.zenrenix.taxophone.R;

/**
 * The buttons under a bundle's panels: its state and, in the history, its order's attributes.
 */
public class SpecialTransportBottomView extends LinearLayout {

    public enum DisplayType {
        HISTORY,
        ATTRS
    }

    public interface Listener {

        void onStateClick();

        void onAttributesClick();
    }

    private final Button attributesButton;
    private Listener listener;
    /**
     * Defaults to HISTORY, so calling refresh without setDisplayType shows the attributes button.
     */
    private DisplayType displayType = DisplayType.HISTORY;

    public SpecialTransportBottomView(Context context) {
        super(context);
        inflate(context, R.layout.view_special_transport_bottom, this);
        findViewById(R.id.special_transport_state_button).setOnClickListener(v -> {
            if (listener != null) {
                listener.onStateClick();
            }
        });
        attributesButton = findViewById(R.id.special_transport_attributes_button);
        attributesButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAttributesClick();
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void refresh() {
        // GONE rather than INVISIBLE, so under ATTRS the button takes no space in the layout.
        attributesButton.setVisibility(displayType == DisplayType.HISTORY ? VISIBLE : GONE);
    }
}
