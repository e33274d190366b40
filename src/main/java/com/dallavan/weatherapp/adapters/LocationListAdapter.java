/*
 * Renders ItemWeatherLocation rows whose selected flag drives both the background colour and the
 * check mark, so the selection lives in the caller's list and survives rebinding. Clicks are
 * routed to the optional listener. A tap passes the item and its position to returnEditedLocation.
 * A long press runs toggleSelection, which flips the flag, rebinds that row and reports the new
 * selection. getSelectedItems, isAllSelected and setAllSelected start at index 1, so the current
 * place is never counted or changed.
 */
package com.dallavan.weatherapp.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.weatherteam.rainforecast.R;

import java.util.ArrayList;

/**
 * Lists the app's places in the edit screen. A tap returns the place; a long press toggles its
 * selection for deleting. Row 0 is the current place (from the location fix): it can be tapped
 * but never selected. The list is the caller's and holds the selection state in its items.
 */
public class LocationListAdapter extends RecyclerView.Adapter<LocationListAdapter.ViewHolder> {

    public interface LocationItemListener {
        void returnEditedLocation(ItemWeatherLocation location, int pos);

        void onSelectionChanged(ArrayList<ItemWeatherLocation> selectedLocations, boolean isAllSelected);

        void showLocationNotInTouchError();
    }

    private final Context context;
    private final ArrayList<ItemWeatherLocation> items;
    /**
     * Stays null until setListener is called; every callback checks for null first, so before then
     * a long press still toggles the flag and a tap does nothing.
     */
    private LocationItemListener listener = null;

    public LocationListAdapter(Context context, ArrayList<ItemWeatherLocation> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public LocationListAdapter setListener(LocationItemListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_location, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ItemWeatherLocation item = items.get(position);
        holder.nameView.setText(item.getName());
        boolean selected = item.isSelected();
        // Both the colour and the visibility are set in either case because rows are recycled;
        // otherwise a reused row could keep a stale highlight.
        holder.itemView.setBackgroundColor(ContextCompat.getColor(context,
                selected ? R.color.places_row_selected_bg : R.color.places_row_bg));
        holder.checkView.setVisibility(selected ? View.VISIBLE : View.GONE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than captured at bind time, because
                // rows can move after binding; NO_POSITION means the row has no current position,
                // and the tap is then ignored.
                int pos = holder.getAdapterPosition();
                if (listener != null && pos != RecyclerView.NO_POSITION) {
                    listener.returnEditedLocation(items.get(pos), pos);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                toggleSelection(holder.getAdapterPosition());
                // Returning true consumes the long press, so no tap is fired for it.
                return true;
            }
        });
    }

    private void toggleSelection(int pos) {
        if (pos == RecyclerView.NO_POSITION) {
            return;
        }
        if (pos == 0) {
            // the current place cannot be removed
            if (listener != null) {
                listener.showLocationNotInTouchError();
            }
            return;
        }
        ItemWeatherLocation item = items.get(pos);
        item.setSelected(!item.isSelected());
        // Only this row is rebound; the listener then gets a fresh list of the selected items from
        // index 1 and learns whether all of them are now selected.
        notifyItemChanged(pos);
        if (listener != null) {
            listener.onSelectionChanged(getSelectedItems(), isAllSelected());
        }
    }

    private ArrayList<ItemWeatherLocation> getSelectedItems() {
        ArrayList<ItemWeatherLocation> selected = new ArrayList<>();
        for (int i = 1; i < items.size(); i++) {
            if (items.get(i).isSelected()) {
                selected.add(items.get(i));
            }
        }
        return selected;
    }

    public boolean hasSelectedItems() {
        return !getSelectedItems().isEmpty();
    }

    /**
     * True when every row but the current place is selected, and there is at least one such row.
     */
    public boolean isAllSelected() {
        // With one row or none there is nothing selectable, so the result is false; with three
        // rows where rows 1 and 2 are selected, it is true.
        if (items.size() <= 1) {
            return false;
        }
        for (int i = 1; i < items.size(); i++) {
            if (!items.get(i).isSelected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Selects or clears every row except the current place.
     */
    public void setAllSelected(boolean selected) {
        for (int i = 1; i < items.size(); i++) {
            items.get(i).setSelected(selected);
        }
        // Rebinds every row, since any row from 1 onward may have changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final ImageView checkView;

        ViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_location_name);
            checkView = (ImageView) itemView.findViewById(R.id.iv_location_check);
        }
    }
}
