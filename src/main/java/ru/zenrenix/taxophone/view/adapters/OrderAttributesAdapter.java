/*
 * Backs a list of attribute strings with one TextView row each. Unlike the history adapter,
 * setItems notifies the view itself, so no separate refresh call is needed. The display mode
 * starts as HISTORY, its only value.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;

/**
 * A row for each attribute of an order.
 */
public class OrderAttributesAdapter extends RecyclerView.Adapter<OrderAttributesAdapter.Holder> {

    /**
     * HISTORY shows the attributes of a past order, which can no longer be changed.
     */
    public enum DisplayMode {
        HISTORY
    }

    private final List<String> items = new ArrayList<>();
    private DisplayMode displayMode = DisplayMode.HISTORY;

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * A null list clears the adapter. The given list is copied, so later changes to it are not
     * shown until the next call.
     */
    public void setItems(List<String> attributes) {
        items.clear();
        if (attributes != null) {
            items.addAll(attributes);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches rows itself. The layout's root must
        // be a TextView for the cast to hold.
        return new Holder((TextView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_order_attribute, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.text.setText(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {

        final TextView text;

        Holder(TextView text) {
            super(text);
            this.text = text;
        }
    }
}
