/*
 * Lists the user's favorite channels in a vertical list and swaps it for an empty-state view when
 * there are none. Favorites come from FavoriteChannelsHelper as an observable list tied to the
 * view's lifecycle; each update is pushed into the adapter on the main thread, then
 * favoritesUpdated picks which view to show. Tapping a channel opens the player through
 * ActivityUtils with this view's progress bar.
 */
package com.prilenex.worldtv.activities.tabs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilenex.worldtv.R;
import com.prilenex.worldtv.activities.ActivityUtils;
import com.prilenex.worldtv.adapter.ChannelsAdapter;
import com.prilenex.worldtv.server.FavoriteChannelsHelper;
import com.prilenex.worldtv.server.models.ChannelsData;

import java.util.List;

public class FavoritesFragment extends Fragment {

    private static final String TAG = "FavoritesFragment";

    ChannelsAdapter channelsAdapter;

    RecyclerView recyclerView;
    View favoritesEmpty;

    public static FavoritesFragment newInstance() {
        Log.d(TAG, "newInstance: ");
        FavoritesFragment fragment = new FavoritesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        favoritesEmpty = view.findViewById(R.id.favorites_empty);
        final ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        // Starts hidden; the fragment only passes it on to the player navigation.
        progressBar.setVisibility(View.GONE);

        channelsAdapter = new ChannelsAdapter(getContext());

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(channelsAdapter);

        channelsAdapter.setOnEventListener(new ChannelsAdapter.OnEventListener() {
            @Override
            public void onItemClicked(ChannelsData channelsData) {
                Log.d(TAG, "onItemClicked: channel data: " + channelsData);
                ActivityUtils.INSTANCE.goToPlayerWithInterstitialCheckingStreamResponse((AppCompatActivity) getActivity(), channelsData, progressBar);
            }
        });

        FavoriteChannelsHelper.getInstance(getContext()).getFavoriteChannels().observe(getViewLifecycleOwner(), new Observer<List<ChannelsData>>() {
            @Override
            public void onChanged(final List<ChannelsData> channelsData) {
                // A null update is ignored, keeping the previous list and visibility.
                if (channelsData == null) return;

                // When the fragment has no activity the update is dropped rather than applied.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter gets the observed list itself, not a copy.
                            channelsAdapter.setData(channelsData);
                            favoritesUpdated();
                        }
                    });
                }
            }
        });

        return view;
    }

    /**
     * Shows the list when the adapter holds at least one channel and the empty view otherwise; any
     * exception is logged instead of thrown.
     */
    private void favoritesUpdated() {
        try {
            // Does nothing until onCreateView has bound both views.
            if (recyclerView == null || favoritesEmpty == null)
                return;

            if (channelsAdapter != null && channelsAdapter.getData().size() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                favoritesEmpty.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.GONE);
                favoritesEmpty.setVisibility(View.VISIBLE);
            }
        }catch (Exception e) {
            Log.e(TAG, "checkPro: ", e);
        }
    }
}
