/*
 * Shows the first screen of channel content: a country list for the WorldTv variant or a flat
 * channel list otherwise, plus buttons to search channels or play a typed stream URL. The config
 * passes in through the fragment arguments in newInstance, is read back in onCreate, and is
 * forwarded to each activity this screen starts. onCreateView finds the views, wires both buttons,
 * fills the list through setUpInitialContentAdapter, and builds the tap-target prompt that
 * onResume shows at most once. List data comes from WorldTVApiClient LiveData observed against the
 * view lifecycle, and only SUCCESS results change the list.
 */
package com.prilenex.worldtv.activities.tabs.initialcontent;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilenex.worldtv.R;
import com.prilenex.worldtv.activities.ActivityUtils;
import com.prilenex.worldtv.activities.SearchChannelsActivity;
import com.prilenex.worldtv.activities.StationsActivity;
import com.prilenex.worldtv.adapter.CountriesWithStationsAdapter;
import com.prilenex.worldtv.adapter.StationsAdapter;
import com.prilenex.worldtv.dialogs.OpenStreamUrlDialog;
import com.prilenex.worldtv.livedata.StateData;
import com.prilenex.worldtv.server.WorldTVApiClient;
import com.prilenex.worldtv.server.models.AppConfigData;
import com.prilenex.worldtv.server.models.CountriesWithStations;
import com.prilenex.worldtv.server.models.StationChannel;
import com.prilenex.worldtv.server.models.StationChannelsResponse;
import com.prilenex.worldtv.tracking.FirebaseEvents;
import com.prilenex.worldtv.tracking.TrackEvent;
import com.prilenex.worldtv.util.AppTargetUtil;
import com.prilenex.worldtv.util.PreferenceUtil;
import com.prilenex.worldtv.util.Util;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class InitialStationsFragment extends Fragment {
    private static final String TAG = "StationsFragment";
    private RecyclerView recyclerView;
    /**
     * Read in onCreate from the arguments. It is null if newInstance was given a null config, and
     * onResume checks for that before using it.
     */
    AppConfigData appConfigData;
    /**
     * Rebuilt in onCreateView for each new view and only shown from onResume, so it targets the
     * search button of the current view.
     */
    MaterialTapTargetPrompt.Builder addStationsIntro;
    /**
     * Heading and text views that the WorldTv branch hides. The other branch leaves them as laid
     * out.
     */
    TextView title;
    TextView text;

    /**
     * Stores the config in the argument bundle under "appConfigData" so the system keeps it when
     * it recreates the fragment. onCreate reads it back under the same key, so the two keys must
     * match.
     */
    public static InitialStationsFragment newInstance(AppConfigData appConfigData) {
        InitialStationsFragment fragment = new InitialStationsFragment();
        Bundle args = new Bundle();
        args.putSerializable("appConfigData", appConfigData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() returns a bundle only when the fragment was built through newInstance.
        // The cast relies on the stored value being an AppConfigData.
        appConfigData = (AppConfigData) getArguments().getSerializable("appConfigData");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_initial_stations, container, false);

        AppCompatButton btnSearchChannels = view.findViewById(R.id.search_channels_btn);
        AppCompatButton btnAddUrl = view.findViewById(R.id.add_url_btn);
        recyclerView = view.findViewById(R.id.recycler_view);
        title = view.findViewById(R.id.title);
        text = view.findViewById(R.id.text);

        // One drawable with 30dp rounded corners in the variant's primary colour becomes the
        // background of both buttons, so the two buttons share this single instance.
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(Util.convertDpToPixel(getActivity(), 30));

        shape.setColor(ContextCompat.getColor(getActivity(), AppTargetUtil.getPrimaryResColor()));

        btnSearchChannels.setBackground(shape);
        btnAddUrl.setBackground(shape);

        btnSearchChannels.setVisibility(View.VISIBLE);

        btnSearchChannels.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tracks the click, then opens SearchChannelsActivity with the config under
                // "app_config". StationsActivity below uses the same key.
                FirebaseEvents.INSTANCE.trackEvent(getContext(), TrackEvent.SearchChannelsClicked);
                Intent i = new Intent(getActivity(), SearchChannelsActivity.class);

                Bundle extras = new Bundle();
                extras.putSerializable("app_config", appConfigData);

                i.putExtras(extras);
                startActivity(i);
            }
        });

        btnAddUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseEvents.INSTANCE.trackEvent(getContext(), TrackEvent.AddStreamUrlClicked);

                // The dialog is prefilled with the last stream URL saved in preferences. On
                // confirm, the new URL replaces the saved one before the player starts, so the
                // next dialog opens with it.
                OpenStreamUrlDialog dialog = OpenStreamUrlDialog.create(PreferenceUtil.getInstance(getActivity()).getCustomStreamUrl(), new OpenStreamUrlDialog.OnOpenStreamUrl() {
                    @Override
                    public void openStream(String streamUrl) {
                        Util.debugToast(getActivity().getApplicationContext(), streamUrl);
                        PreferenceUtil.getInstance(getActivity()).setCustomStreamUrl(streamUrl);

                        ActivityUtils.INSTANCE.startExoPlayerActivity(getActivity(), streamUrl);
                    }
                });

                // The cast assumes the host activity is an AppCompatActivity, the type the
                // dialog's show method takes.
                dialog.show(((AppCompatActivity) getActivity()));
            }
        });

        // Must run after recyclerView, title and text are assigned above, because it uses all
        // three.
        setUpInitialContentAdapter();

        // The prompt targets the search button. Its state listener is empty, so nothing is done
        // with the prompt's result.
        addStationsIntro = new MaterialTapTargetPrompt.Builder(getActivity())
                .setTarget(btnSearchChannels)
                .setPrimaryText(R.string.add_channels)
                .setSecondaryText(R.string.find_and_add_more_channels)
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(@NonNull MaterialTapTargetPrompt prompt, int state) {
                    }
                });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shown once, only with a config that asks to add channels and when the user is not flagged
        // as a bot. The tutorial flag is set before showing, so it is stored even if showing fails.
        if (appConfigData != null && appConfigData.addChannels() && !PreferenceUtil.getInstance(getActivity()).isBot()
                && !PreferenceUtil.getInstance(getActivity()).channelsTutorialClicked()) {
            PreferenceUtil.getInstance(getActivity()).setChannelsTutorialClicked(true);

            try {
                addStationsIntro.show();
            } catch (Exception e) {
                Log.e(TAG, "onCreateView: ", e);
            }
        }
    }


    private void setUpInitialContentAdapter() {
        // The variant chooses both the adapter and the data source. This branch lists countries
        // with their stations, and the else branch lists channels directly.
        if (AppTargetUtil.isWorldTvVariant()) {
            title.setVisibility(View.GONE);
            text.setVisibility(View.GONE);

            CountriesWithStationsAdapter countriesWithStationsAdapter = new CountriesWithStationsAdapter(getActivity(), new CountriesWithStationsAdapter.OnEventListener() {
                @Override
                public void countryClicked(CountriesWithStations countriesWithStations) {
                    Log.d(TAG, "countryClicked: click");

                    // A country row opens StationsActivity with that country's stations cast to
                    // Serializable, its unicode flag text and the config. Any failure while
                    // building or starting the intent is logged and not thrown.
                    try {
                        Intent i = new Intent(getActivity(), StationsActivity.class);

                        Bundle extras = new Bundle();
                        extras.putSerializable("stations", (Serializable) countriesWithStations.getStations());
                        extras.putString("unicode_logo", countriesWithStations.getCountry().getUnicode());
                        extras.putSerializable("app_config", appConfigData);

                        i.putExtras(extras);
                        startActivity(i);
                    } catch (Exception e) {
                        Log.e(TAG, "countryClicked: ", e);
                    }
                }
            });

            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(countriesWithStationsAdapter);

            // The fragment's view is the lifecycle owner, so the observer goes with the view.
            WorldTVApiClient.getCountriesWithStations(getActivity()).observe(getViewLifecycleOwner(), new Observer<StateData<CountriesWithStations.CountriesWithStationsResponse>>() {
                @Override
                public void onChanged(StateData<CountriesWithStations.CountriesWithStationsResponse> countriesWithStationsResponseStateData) {
                    // Only SUCCESS updates the list. Any other status leaves the rows already
                    // shown unchanged.
                    switch (countriesWithStationsResponseStateData.getStatus()) {
                        case SUCCESS:
                            // A null activity means the fragment is no longer attached, and the
                            // result is dropped.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            List<CountriesWithStations> countriesWithStationsList = countriesWithStationsResponseStateData.getData().getData();
                                            Log.d(TAG, "run: countriesWithStationsList: " + countriesWithStationsList.size());


                                                // Sorts by country name with String.compareTo, which
                                                // orders by character code, so "Zambia" comes before
                                                // "albania". A failed sort is only logged, and the
                                                // unsorted list is still shown.
                                                try {
                                                    Collections.sort(countriesWithStationsList, (CountriesWithStations o1, CountriesWithStations o2) -> o1.getCountry().getName().compareTo(o2.getCountry().getName()));
                                                } catch (Exception e) {
                                                    Log.e(TAG, "countriesWithStationsList: ", e);
                                                }


                                            // swapDataset copies the entries into the adapter's
                                            // own list and refreshes every row.
                                            countriesWithStationsAdapter.swapDataset(countriesWithStationsList);
                                        } catch (Exception e) {
                                            Log.e(TAG, "getStationChannels: ", e);
                                        }
                                    }
                                });
                            }
                            break;
                    }
                }
            });
        } else {
            // Tapping a channel opens its url through
            // ActivityUtils.openChromeCustomTabWithInterstitial, with the host cast to
            // AppCompatActivity.
            StationsAdapter stationsAdapter = new StationsAdapter(getActivity(), new StationsAdapter.OnEventListener() {
                @Override
                public void channelClicked(StationChannel stationChannel) {
                    ActivityUtils.INSTANCE.openChromeCustomTabWithInterstitial(((AppCompatActivity) getActivity()), stationChannel.url);
                }
            }, false);

            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(stationsAdapter);

            // Follows the same pattern as the country branch: the observation ends with the view,
            // and only SUCCESS is handled.
            WorldTVApiClient.getStationChannels(getActivity()).observe(getViewLifecycleOwner(), new Observer<StateData<StationChannelsResponse>>() {
                @Override
                public void onChanged(StateData<StationChannelsResponse> stationChannelsResponseStateData) {
                    switch (stationChannelsResponseStateData.getStatus()) {
                        case SUCCESS:
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            List<StationChannel> stationChannels = stationChannelsResponseStateData.getData().getChannels();

                                            // Sorts in place by title with String.compareTo. Here
                                            // the sort shares the try block with the swap, so a
                                            // failed sort also skips swapDataset and the list
                                            // keeps its previous rows.
                                            Collections.sort(stationChannels, (StationChannel o1, StationChannel o2) -> o1.title.compareTo(o2.title));

                                            stationsAdapter.swapDataset(stationChannels);
                                        } catch (Exception e) {
                                            Log.e(TAG, "getStationChannels: ", e);
                                        }
                                    }
                                });
                            }
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
