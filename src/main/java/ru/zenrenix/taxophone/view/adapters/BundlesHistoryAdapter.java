/*
 * Backs a RecyclerView list of history bundles. setItems copies the given bundles into the
 * adapter's own list, and refresh makes the view rebind. Each row is a single TextView titled from
 * the bundle's id and date. Taps on a row are turned into its current adapter position and passed
 * to an optional listener.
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
import ru.zenrenix.taxophone.provider.special_transport_provider.models.history.HistoryBundle;

/**
 * A row for each history bundle; a tap on a row gives its position.
 */
public class BundlesHistoryAdapter extends RecyclerView.Adapter<BundlesHistoryAdapter.Holder> {

    public interface OnItemClickListener {

        void onItemClick(int position);
    }

    private final List<HistoryBundle> items = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Replaces the contents without notifying the view, so callers follow with refresh. A null
     * list leaves the adapter empty.
     */
    public void setItems(List<HistoryBundle> bundles) {
        items.clear();
        if (bundles != null) {
            items.addAll(bundles);
        }
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView view = (TextView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_bundle_history, parent, false);
        Holder holder = new Holder(view);
        // The listener is attached once per holder. The position is read at tap time because a
        // recycled holder may show another row, and NO_POSITION, as for a row being removed, is
        // skipped.
        view.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClick(position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        HistoryBundle bundle = items.get(position);
        // bundle_title is a format string that takes the id, then the date.
        holder.title.setText(holder.title.getContext()
                .getString(R.string.bundle_title, bundle.getId(), bundle.getDate()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {

        final TextView title;

        Holder(TextView title) {
            super(title);
            this.title = title;
        }
    }
}
