/*
 * Shows a list of stations in a RecyclerView, one row per entry of the data list, with a title, a
 * logo and a favorite toggle. swapDataset replaces the whole list and redraws every row.
 * onBindViewHolder then picks either a remote image loaded with Glide or a text logo for each
 * station, and asks FavoriteStationsHelper whether the station is a favorite. Taps on a row go to
 * the OnEventListener. Taps on the favorite icon flip the state through the same helper and rebind
 * only that row, first asking for confirmation when askRemoveFavorite is set and the station is
 * already a favorite.
 */
package com.prilenex.worldtv.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.prilenex.worldtv.R;
import com.prilenex.worldtv.server.FavoriteStationsHelper;
import com.prilenex.worldtv.server.models.StationChannel;
import com.prilenex.worldtv.views.FavoriteIcon;

import java.util.ArrayList;
import java.util.List;

public class StationsAdapter extends RecyclerView.Adapter<StationsAdapter.ViewHolder> {

    private static final String TAG = "WebChannelsAdapter";
    private final LayoutInflater inflater;
    /**
     * Owned by the adapter: swapDataset copies the given items into it, so later changes to the
     * caller's list don't show until the next swap.
     */
    final List<StationChannel> data = new ArrayList<>();
    private final OnEventListener mOnEventListener;
    /**
     * When true, removing a station from favorites needs confirmation in a dialog; adding one
     * never does.
     */
    private final boolean askRemoveFavorite;
    /**
     * Adapter-wide text logo; while null, rows without their own unicode fall back to the image
     * logo.
     */
    private String unicodeLogo;

    public StationsAdapter(Context context, OnEventListener onEventListener, boolean askRemoveFavorite) {
        this.inflater = LayoutInflater.from(context);
        mOnEventListener = onEventListener;
        this.askRemoveFavorite = askRemoveFavorite;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_station, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        StationChannel item = data.get(position);
        holder.name.setText(item.title);
        // The image logo is used only when neither text logo is set. For example, with unicodeLogo
        // set and item.unicode null the row shows unicodeLogo; with both set, the station's own
        // text wins.
        if (unicodeLogo == null && item.unicode == null) {
            // use image logo
            holder.logo.setVisibility(View.VISIBLE);
            holder.logoUnicode.setVisibility(View.GONE);
            // Glide errors are logged rather than thrown, so one bad row doesn't stop binding; the
            // placeholder icon stands in until the image arrives.
            try {
                Glide.with(holder.itemView.getContext())
                        .load(item.logoUrl)
                        .centerCrop()
                        .placeholder(R.drawable.ic_tv)
                        .into(holder.logo);
            } catch (Exception e) {
                Log.e(TAG, "onBindViewHolder: ", e);
            }
        } else {
            // use unicode logo
            String unicode = unicodeLogo;
            if (item.unicode != null) {
                unicode = item.unicode;
            }
            // Both views' visibility is set in each branch because a recycled holder keeps
            // whatever state the previous row left on it.
            holder.logo.setVisibility(View.GONE);
            holder.logoUnicode.setVisibility(View.VISIBLE);
            holder.logoUnicode.setText(unicode);
        }

        // Favorite state is looked up on every bind rather than stored in the station, so
        // notifyItemChanged after a toggle is enough to refresh the icon.
        boolean isFavorite = FavoriteStationsHelper.getInstance(holder.itemView.getContext()).isFavorite(holder.itemView.getContext(), item.id);

        holder.favoriteIcon.setFavorite(isFavorite);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void swapDataset(List<StationChannel> channelList) {
        this.data.clear();
        this.data.addAll(channelList);
        // Every row is rebound, since the old and new lists are not compared.
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Takes effect on the next bind only; nothing is notified, so set it before swapDataset or
     * refresh the rows afterwards.
     */
    public void useUnicodeLogo(String unicodeLogo) {
        this.unicodeLogo = unicodeLogo;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final TextView name;
        public final TextView info;
        public final ImageView logo;
        public final TextView logoUnicode;
        public final FavoriteIcon favoriteIcon;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.name);
            info = itemView.findViewById(R.id.info);
            logo = itemView.findViewById(R.id.logo);
            logoUnicode = itemView.findViewById(R.id.logo_unicode);
            favoriteIcon = itemView.findViewById(R.id.favorite_icon);

            // The position is read at tap time, not at bind time, so the handler follows the row
            // after moves; an unbound holder yields -1, data.get throws, and the catch absorbs it.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        mOnEventListener.channelClicked(data.get(getBindingAdapterPosition()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            favoriteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getBindingAdapterPosition();
                    // Negative means the holder no longer maps to an adapter position, for example
                    // while it is being removed, so the tap is ignored.
                    if (position < 0) return;
                    final StationChannel channel = data.get(position);
                    FavoriteStationsHelper favoriteStationsHelper = FavoriteStationsHelper.getInstance(view.getContext());
                    // The dialog appears only for a removal when askRemoveFavorite is set;
                    // otherwise the toggle happens at once.
                    if (askRemoveFavorite && favoriteStationsHelper.isFavorite(view.getContext(), channel.id)) {
                        new AlertDialog.Builder(view.getContext())
                                .setTitle(R.string.remove_channels_from_favorites)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Snackbar.make(view, R.string.removed, Snackbar.LENGTH_SHORT).show();
                                        favoriteStationsHelper.toggleFavorite(view.getContext(), channel.id);
                                        // Uses the position captured at tap time; rebinding makes
                                        // onBindViewHolder read the new favorite state.
                                        notifyItemChanged(position);
                                    }
                                })
                                .setNegativeButton(android.R.string.no, null)
                                .setIcon(R.drawable.ic_favorite)
                                .show();
                    } else {
                        favoriteStationsHelper.toggleFavorite(view.getContext(), channel.id);
                        notifyItemChanged(position);
                    }
                }
            });
        }
    }

    /**
     * Receives the station of the row that was tapped.
     */
    public interface OnEventListener {
        void channelClicked(StationChannel channel);
    }
}
