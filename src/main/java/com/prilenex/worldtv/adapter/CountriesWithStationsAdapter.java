/*
 * Lists countries by name and flag text, filled through swapDataset, and reports row taps to the
 * listener given at construction. The adapter keeps its own list, so entries are copied in rather
 * than shared with the caller.
 */
package com.prilenex.worldtv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prilenex.worldtv.R;
import com.prilenex.worldtv.server.models.CountriesWithStations;

import java.util.ArrayList;
import java.util.List;

public class CountriesWithStationsAdapter extends RecyclerView.Adapter<CountriesWithStationsAdapter.ViewHolder> {

    private final LayoutInflater inflater;
    /**
     * Final and owned by the adapter. swapDataset clears and refills it instead of replacing it.
     */
    private final List<CountriesWithStations> data = new ArrayList<>();
    private final OnEventListener mOnEventListener;

    public interface OnEventListener {
        void countryClicked(CountriesWithStations countriesWithStations);
    }

    public CountriesWithStationsAdapter(Context context, OnEventListener onEventListener) {
        // The inflater is built once from the constructor's context and reused for every row.
        this.inflater = LayoutInflater.from(context);

        mOnEventListener = onEventListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_country_with_stations, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CountriesWithStations entry = data.get(position);

        // Only the country name and its flag text are set from the entry.
        holder.name.setText(entry.getCountry().getName());
        holder.logo.setText(entry.getCountry().getUnicode());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Copies the given entries, so later changes to the caller's list do not reach the rows. A
     * full refresh then rebinds every visible row.
     */
    public void swapDataset(List<CountriesWithStations> data) {
        this.data.clear();
        this.data.addAll(data);

        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final TextView name;
        public final TextView info;
        public final TextView logo;

        public ViewHolder(View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.name);
            info = itemView.findViewById(R.id.info);
            logo = itemView.findViewById(R.id.logo);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int position = getBindingAdapterPosition();
                        // NO_POSITION is reported while the layout is changing. Any exception
                        // from the listener is printed and not rethrown.
                        if (position != RecyclerView.NO_POSITION) {
                            mOnEventListener.countryClicked(data.get(position));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
