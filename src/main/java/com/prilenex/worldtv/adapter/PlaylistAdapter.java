/*
 * Shows playlist names as a plain list of titles, with no click handling. Data arrives through
 * setData or through the add, remove and clear helpers. The helpers report each change to the
 * RecyclerView, while setData only swaps the list.
 */
package com.prilenex.worldtv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prilenex.worldtv.R;
import com.prilenex.worldtv.server.models.PlaylistData;

import java.util.ArrayList;
import java.util.List;

public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    /**
     * Starts empty. setData swaps in the caller's own list rather than a copy.
     */
    private List<PlaylistData> allData;

    public PlaylistAdapter(Context context) {
        mContext = context;
        allData = new ArrayList<>();
    }

    public List<PlaylistData> getData() {
        return allData;
    }

    /**
     * No change is reported here, so rows already on screen stay as they are until the adapter is
     * notified or rebinds them.
     */
    public void setData(List<PlaylistData> data) {
        this.allData = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return getViewHolder(parent, inflater);
    }

    private RecyclerView.ViewHolder getViewHolder(ViewGroup parent, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.item_playlist, parent, false);
        return new PlaylistViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PlaylistData playlistData = allData.get(position);

        PlaylistViewHolder playlistViewHolder = (PlaylistViewHolder) holder;
        playlistViewHolder.tvTitle.setText(playlistData.getName());
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return allData == null ? 0 : allData.size();
    }

    public void add(PlaylistData item) {
        allData.add(item);
        // Reports the new last index. For example, growing from 2 to 3 items reports position 2.
        notifyItemInserted(allData.size() - 1);
    }

    public void addAll(List<PlaylistData> items) {
        for (PlaylistData item : items) {
            add(item);
        }
    }

    /**
     * Removes only the first equal item. An item not in the list is ignored.
     */
    public void remove(PlaylistData item) {
        int position = allData.indexOf(item);
        if (position > -1) {
            allData.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clear() {
        // Each pass removes row 0 and reports it, until no rows remain.
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public PlaylistData getItem(int position) {
        return allData.get(position);
    }

    protected class PlaylistViewHolder extends RecyclerView.ViewHolder {

        private TextView tvTitle;

        public PlaylistViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.title);
        }
    }
}
