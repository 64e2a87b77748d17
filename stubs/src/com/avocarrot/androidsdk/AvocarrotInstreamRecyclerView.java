/*
 * Stand-in for the Avocarrot in-stream ad SDK, which no registry serves: it wraps the given
 * adapter, inserts no ads, and so maps every list position to the same index of the wrapped one.
 */
package com.avocarrot.androidsdk;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

@SuppressWarnings("unchecked")
public class AvocarrotInstreamRecyclerView extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final RecyclerView.Adapter adapter;

    public AvocarrotInstreamRecyclerView(RecyclerView.Adapter adapter, Context context, String apiKey, String placementKey) {
        this.adapter = adapter;
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    public void setSandbox(boolean sandbox) {
    }

    public void setLogger(boolean enabled, String level) {
    }

    public void setFrequency(int firstPosition, int interval) {
    }

    /**
     * The index in the wrapped adapter of a list position.
     */
    public int getPosition(int position) {
        // Always the same index here, since no ads are inserted; with ads placed, the positions
        // after them would shift.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return adapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        adapter.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return adapter.getItemCount();
    }
}
