/*
 * Renders each ItemWeatherLocation's name in an item_search_result row and forwards taps to an
 * optional SearchResultListener. The click handler looks up the item at click time through
 * getAdapterPosition, so it reports the item the row shows at that moment. Taps are ignored while
 * no listener is set or when the row has no position. The list is held by reference, so the caller
 * must notify the adapter after changing it.
 */
package com.dallavan.weatherapp.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.weatherteam.rainforecast.R;

import java.util.ArrayList;

/**
 * Shows the places found by a search; tapping one hands it to the listener to be added.
 */
public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.ViewHolder> {

    public interface SearchResultListener {
        void addLocation(ItemWeatherLocation item);
    }

    private final Context context;
    private final ArrayList<ItemWeatherLocation> items;
    private SearchResultListener listener = null;

    public SearchResultAdapter(Context context, ArrayList<ItemWeatherLocation> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public SearchResultAdapter setListener(SearchResultListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_search_result, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.nameView.setText(items.get(position).getName());
        // A new click listener is set on every bind and replaces the one left from the row's
        // previous item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = holder.getAdapterPosition();
                if (listener != null && pos != RecyclerView.NO_POSITION) {
                    listener.addLocation(items.get(pos));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;

        ViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_search_result_name);
        }
    }
}
