/*
 * Shows a list of channels. Each row has a name, an optional language, flag text, info, a
 * favourite toggle and a logo loaded with Glide. Rows come in through setData or through the add,
 * remove and clear helpers, which report each change to the RecyclerView. Favourite state is read
 * from FavoriteChannelsHelper whenever a row is bound and written back when the icon is toggled;
 * unmarking asks for confirmation, marking does not. Row taps go to the listener set with
 * setOnEventListener.
 */
package com.prilenex.worldtv.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.prilenex.worldtv.R;
import com.prilenex.worldtv.server.FavoriteChannelsHelper;
import com.prilenex.worldtv.server.models.ChannelsData;
import com.prilenex.worldtv.util.Util;
import com.prilenex.worldtv.views.FavoriteIcon;

import java.util.ArrayList;
import java.util.List;

public class ChannelsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "ChannelsAdapter";

    private Context mContext;
    /**
     * Starts empty. setData replaces it with the caller's own list rather than a copy, so add and
     * remove below also change that caller's list.
     */
    private List<ChannelsData> allData;
    private OnEventListener mOnEventListener;
    /**
     * Read only in onBindViewHolder and never announced to the RecyclerView, so a change shows
     * only on rows bound afterwards.
     */
    private boolean showLanguage = false;

    public interface OnEventListener {
        void onItemClicked(ChannelsData channelsData);
    }

    public ChannelsAdapter(Context context) {
        mContext = context;
        allData = new ArrayList<>();
    }

    public List<ChannelsData> getData() {
        return allData;
    }

    /**
     * Keeps the given reference and triggers a full refresh of every row.
     */
    public void setData(List<ChannelsData> data) {
        this.allData = data;
        notifyDataSetChanged();
    }

    public void setShowLanguage(boolean showLanguage){
        this.showLanguage = showLanguage;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        return getViewHolder(parent, layoutInflater);
    }

    private RecyclerView.ViewHolder getViewHolder(ViewGroup parent, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.item_channels, parent, false);
        return new ChannelViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChannelsData channelsData = allData.get(position);

        ChannelViewHolder channelViewHolder = (ChannelViewHolder) holder;
        channelViewHolder.tvName.setText(channelsData.getName());

        // Holders are recycled, so a hidden language is cleared rather than left alone. Otherwise
        // a row could keep the language of the channel it showed before.
        if(showLanguage){
            channelViewHolder.tvLanguage.setText(channelsData.getLanguageName());
        } else {
            channelViewHolder.tvLanguage.setText("");
        }

        channelViewHolder.tvCountryFlag.setText(channelsData.getCountryUnicode());
        channelViewHolder.tvInfo.setText(channelsData.getInfo());

        // Favourite state is looked up from the helper at every bind rather than kept in the row.
        boolean isFavorite = FavoriteChannelsHelper.getInstance(mContext).isFavorite(mContext, channelsData.getId());
        channelViewHolder.favoriteIcon.setFavorite(isFavorite);


        String logoUrl = channelsData.getLogoUrl();
        // A null or empty URL cancels any load still pending for this row and shows the default
        // icon. Otherwise the same icon is the placeholder while the logo loads.
        if (logoUrl != null && !logoUrl.equals("")) {
            Glide.with(mContext)
                    .load(logoUrl).centerCrop()
                    .placeholder(ContextCompat.getDrawable(mContext, R.drawable.ic_tv)).into(channelViewHolder.tvLogo);
        } else {
            Glide.with(mContext).clear(channelViewHolder.tvLogo);
            channelViewHolder.tvLogo.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_tv));
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return allData == null ? 0 : allData.size();
    }

    /**
     * Appends and reports the new last index. For example, a list of 4 grows to 5 and position 4
     * is reported.
     */
    public void add(ChannelsData item) {
        allData.add(item);
        notifyItemInserted(allData.size() - 1);
    }

    /**
     * Adds one item at a time, so each item gets its own insert notification.
     */
    public void addAll(List<ChannelsData> items) {
        for (ChannelsData item : items) {
            add(item);
        }
    }

    /**
     * Removes only the first equal item. An item not in the list is ignored and nothing is
     * reported.
     */
    public void remove(ChannelsData item) {
        int position = allData.indexOf(item);
        if (position > -1) {
            allData.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Each pass removes row 0 and reports it. With 3 rows this gives three removals at position 0
     * and ends with an empty list.
     */
    public void clear() {
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public ChannelsData getItem(int position) {
        return allData.get(position);
    }

    public void setOnEventListener(OnEventListener onEventListener) {
        this.mOnEventListener = onEventListener;
    }

    protected class ChannelViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvName;
        private final ImageView tvLogo;
        private final TextView tvLanguage;
        private final TextView tvCountryFlag;
        private final TextView tvInfo;
        private final FavoriteIcon favoriteIcon;

        public ChannelViewHolder(final View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.name);
            tvLogo = itemView.findViewById(R.id.logo);
            tvLanguage = itemView.findViewById(R.id.language);
            tvCountryFlag = itemView.findViewById(R.id.country_flag);
            tvInfo = itemView.findViewById(R.id.info);
            favoriteIcon = itemView.findViewById(R.id.favorite_icon);

            favoriteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time because the row may have moved since it
                    // was bound. An out-of-range value only shows a debug toast.
                    int position = getBindingAdapterPosition();
                    if (position >= 0 && position < allData.size()) {
                        // The id is taken before the dialog opens, so a later confirmation writes
                        // to the channel that was tapped.
                        int id = allData.get(position).getId();

                        // Unmarking needs the dialog's confirmation. toggleFavorite returns the
                        // new state, which is false in this branch, and that state is stored for
                        // the id. Marking toggles and stores at once with no dialog.
                        if (favoriteIcon.isFavorite()) {
                            new AlertDialog.Builder(mContext)
                                    .setTitle(R.string.remove_channels_from_favorites)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                            final boolean isFavorite = favoriteIcon.toggleFavorite();
                                            Toast.makeText(mContext, R.string.removed, Toast.LENGTH_SHORT).show();

                                            FavoriteChannelsHelper.getInstance(mContext).setFavorite(mContext, id, isFavorite);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, null).setIcon(R.drawable.ic_favorite).show();
                        } else {
                            final boolean isFavorite = favoriteIcon.toggleFavorite();
                            FavoriteChannelsHelper.getInstance(mContext).setFavorite(mContext, id, isFavorite);
                        }
                    } else {
                        Util.debugToast(mContext, "idx error");
                    }
                }
            });


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap does nothing when no listener is set or the position falls outside the
                    // list.
                    if (mOnEventListener != null) {
                        int position = getBindingAdapterPosition();
                        if (position >= 0 && position < allData.size()) {
                            mOnEventListener.onItemClicked(allData.get(position));
                        }
                    }
                }
            });
        }
    }
}
