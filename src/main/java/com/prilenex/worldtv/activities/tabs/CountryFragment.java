/*
 * Shows the channels for the app's configured country code in a one-column grid. The view is first
 * built from whatever list the fragment already holds, then a country-data request replaces that
 * list while a non-cancelable progress dialog covers the load. The channels field keeps the full
 * list, and filter rebuilds the adapter from it with either every channel or a case-insensitive
 * name match. Tapping a channel opens the player through ActivityUtils, which is given this view's
 * progress bar.
 */
package com.prilenex.worldtv.activities.tabs;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilenex.worldtv.R;
import com.prilenex.worldtv.activities.ActivityUtils;
import com.prilenex.worldtv.adapter.ChannelsAdapter;
import com.prilenex.worldtv.livedata.StateData;
import com.prilenex.worldtv.server.WorldTVApiClient;
import com.prilenex.worldtv.server.models.ChannelsData;
import com.prilenex.worldtv.server.models.CountryResponse;
import com.prilenex.worldtv.util.AppTargetUtil;
import com.prilenex.worldtv.util.PreferenceUtil;
import com.prilenex.worldtv.views.AppRatingView;

import java.util.ArrayList;
import java.util.List;

public class CountryFragment extends Fragment {

    private static final String TAG = "CountryFragment";

    ChannelsAdapter adapter;

    /**
     * Full, unfiltered list; empty until a SUCCESS result replaces it, so the first render shows
     * no rows.
     */
    List<ChannelsData> channels = new ArrayList<>();
    /**
     * Holds the result of the last non-empty filter.
     */
    List<ChannelsData> searchData;
    /**
     * True after an empty search term, false after any other.
     */
    boolean all = true;
    ProgressDialog loading;

    public static CountryFragment newInstance() {
        CountryFragment fragment = new CountryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_country, container, false);

        final ProgressBar progressBar = view.findViewById(R.id.progress_bar);

        PreferenceUtil.getInstance(getContext()).setChannelsScraped(true);

        AppRatingView appRatingView = view.findViewById(R.id.app_rating_view);

        // The rating prompt appears only when the app has not been rated and at least one stream
        // has played successfully.
        if(!PreferenceUtil.getInstance(getContext()).isAppRated() &&
                PreferenceUtil.getInstance(getContext()).streamSuccessfullyPlayed()) {
            appRatingView.setVisibility(View.VISIBLE);
        }

        adapter = new ChannelsAdapter(getContext());

        RecyclerView rv = view.findViewById(R.id.rv);
        // A span count of 1 makes the grid a single column.
        rv.setLayoutManager(new GridLayoutManager(getContext(), 1));
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.setAdapter(adapter);

        adapter.setOnEventListener(new ChannelsAdapter.OnEventListener() {
            @Override
            public void onItemClicked(ChannelsData channelsData) {
                ActivityUtils.INSTANCE.goToPlayerWithInterstitialCheckingStreamResponse((AppCompatActivity) getActivity(), channelsData, progressBar);
            }
        });

        adapter.clear();
        // A copy is passed, so changes made to the adapter's list leave channels untouched for
        // filter.
        adapter.setData(new ArrayList<>(channels));
        adapter.setShowLanguage(true);

        // Indeterminate and not cancelable. It is dismissed on SUCCESS or ERROR, or when the view
        // goes away first; any other status leaves it showing.
        loading = ProgressDialog.show(getActivity(), null, "Loading ...", true, false);

        // Observed with the view's lifecycle owner, so no update arrives once the view is
        // destroyed.
        WorldTVApiClient.getCountryData(getActivity(), AppTargetUtil.getCountryCode()).observe(getViewLifecycleOwner(),
                new Observer<StateData<CountryResponse>>() {
            @Override
            public void onChanged(StateData<CountryResponse> state) {
                switch (state.getStatus()) {
                    case SUCCESS:
                        // The response wraps its payload twice; storing the list in channels makes
                        // later filter calls search the loaded data.
                        channels = state.getData().getData().getChannels();
                        adapter.setData(new ArrayList<>(channels));
                        loading.dismiss();
                        break;

                    case ERROR:
                        loading.dismiss();
                        // Failures show only a generic toast; the list keeps whatever it had
                        // before.
                        Toast.makeText(getContext(), "error", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Also dismisses the dialog when the view is torn down before the request finishes.
        loading.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws every row on resume so each one rebinds from current data.
        adapter.notifyDataSetChanged();
    }

    /**
     * Title must be non-null. Both sides are lowercased before the contains check, so "News"
     * matches a channel named "BBC news"; an empty title restores the full list.
     */
    public void filter(String title) {
        Log.d(TAG, "filter: " + title);
        adapter.clear();
        if (title.equals("")) {
            all = true;
            // Here the adapter receives channels itself rather than a copy.
            adapter.addAll(channels);
        } else {
            all = false;
            searchData = new ArrayList<>();

            for (ChannelsData channelsData : channels) {
                if (channelsData.getName().toLowerCase().contains(title.toLowerCase()))
                    searchData.add(channelsData);
            }
            adapter.addAll(searchData);
        }
    }
}
