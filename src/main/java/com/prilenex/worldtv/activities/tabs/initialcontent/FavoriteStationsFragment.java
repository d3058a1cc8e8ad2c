/*
 * Lists the favorite stations in a vertical list, reading them from FavoriteStationsHelper's
 * observable list and opening a tapped station's url in a Chrome custom tab with an interstitial.
 * Each update replaces the adapter's data and switches between the list and an empty-state view.
 */
package com.prilenex.worldtv.activities.tabs.initialcontent;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilenex.worldtv.R;
import com.prilenex.worldtv.activities.ActivityUtils;
import com.prilenex.worldtv.adapter.StationsAdapter;
import com.prilenex.worldtv.server.FavoriteStationsHelper;
import com.prilenex.worldtv.server.models.StationChannel;

import java.util.List;

public class FavoriteStationsFragment extends Fragment {

    private static final String TAG = "FavStationsFragment";

    public static FavoriteStationsFragment newInstance() {
        FavoriteStationsFragment fragment = new FavoriteStationsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_favorite_stations, container, false);

        final RecyclerView recyclerView =  root.findViewById(R.id.recycler_view);
        final View favoritesEmpty = root.findViewById(R.id.favorites_empty);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        final StationsAdapter adapter = new StationsAdapter(getContext(), new StationsAdapter.OnEventListener() {
            @Override
            public void channelClicked(StationChannel channel) {
                ActivityUtils.INSTANCE.openChromeCustomTabWithInterstitial((AppCompatActivity) getActivity(),  channel.url);
            }
        }, true);

        recyclerView.setAdapter(adapter);
        // Observing with the view's lifecycle owner removes the observer when the view is
        // destroyed, so a recreated view does not pile up observers on the shared list.
        FavoriteStationsHelper.getInstance(getContext()).getFavoriteStations().observe(getViewLifecycleOwner(), new Observer<List<StationChannel>>() {
            @Override
            public void onChanged(final List<StationChannel> stationChannels) {
                // A null value leaves the previously shown list untouched.
                if(stationChannels == null) return;

                // The update runs on the UI thread; when the fragment is detached from its
                // activity, that update is dropped.
                if(getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.swapDataset(stationChannels);

                            // Recomputed on every update, so adding the first favorite or removing
                            // the last one flips the visible view.
                            boolean isEmpty = stationChannels.size() == 0;

                            recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
                            favoritesEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                        }
                    });
            }
        });




        return root;
    }
}
