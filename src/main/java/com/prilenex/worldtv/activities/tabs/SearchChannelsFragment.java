/*
 * Shows the playlists of one group in a two-column grid, lets the user pick the group from a
 * spinner and narrow it by name, and opens ChannelsActivity for a tapped playlist. The groups come
 * from the host activity's intent extra "groups", or from saved state when the extra is missing;
 * with neither, the user is sent to the main activity. setActualPlaylistGroup fills allData and
 * the adapter, and filter later reads allData, so a group must be selected before filtering works.
 * For a group with slug "country", a card offers the playlist matching the device's region.
 */
package com.prilenex.worldtv.activities.tabs;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilenex.worldtv.R;
import com.prilenex.worldtv.activities.ActivityUtils;
import com.prilenex.worldtv.activities.ChannelsActivity;
import com.prilenex.worldtv.adapter.PlaylistAdapter;
import com.prilenex.worldtv.server.models.PlaylistData;
import com.prilenex.worldtv.server.models.PlaylistGroupData;
import com.prilenex.worldtv.server.models.PlaylistGroupDataResponse;
import com.prilenex.worldtv.util.RecyclerTouchListener;
import com.prilenex.worldtv.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchChannelsFragment extends Fragment {

    public static final String TAG = "SearchChannelsFrag";

    PlaylistAdapter adapter;

    PlaylistGroupDataResponse playlistGroupData;

    CardView currentCountryCard;
    TextView currentCountryTv;

    /**
     * Holds the whole selected group; filter always searches this list rather than what the
     * adapter shows, so successive searches do not narrow each other.
     */
    List<PlaylistData> allData = new ArrayList<>();
    List<PlaylistData> searchData;
     ProgressDialog loading;

    public static final String INTENT_KEY_GROUPS = "groups";
    boolean  all=true ;
    boolean isCountry = false;
    /**
     * Found the first time a country group yields a match, then kept across later group switches.
     */
    PlaylistData currentCountryPlaylistData;
    /**
     * -1 means nothing is shown yet, so the first setActualPlaylistGroup(0) is not skipped by its
     * same-position check.
     */
    int currentPlaylistGroupPos = -1;

    public static SearchChannelsFragment newInstance(String param1, String param2) {
        SearchChannelsFragment fragment = new SearchChannelsFragment();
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
        View root = inflater.inflate(R.layout.fragment_search_channels, container, false);
        currentCountryCard = root.findViewById(R.id.current_country);
        currentCountryTv = root.findViewById(R.id.country_name);

        currentCountryCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentCountryPlaylistData != null)
                    goToPlaylistChannels(currentCountryPlaylistData);
            }
        });

        // The intent extra takes priority; saved state is read only when the extra is absent.
        playlistGroupData = (PlaylistGroupDataResponse) getActivity().getIntent().getSerializableExtra(INTENT_KEY_GROUPS);

        if(playlistGroupData == null && savedInstanceState!=null) {
            try {
                playlistGroupData = (PlaylistGroupDataResponse) savedInstanceState.getSerializable(INTENT_KEY_GROUPS);
            } catch (Exception e) {
                Log.e(TAG, "onCreate: ", e );
            }

            if(playlistGroupData != null)
                Util.debugToast(getContext(), "playlistGroupData restored from state");
        }

        // Without group data nothing can be listed, so the activity is finished; the root is still
        // returned because onCreateView must return a view, and adapter stays null.
        if(playlistGroupData == null) {
            Util.debugToast(getContext(), "playlistGroupData == null");
            ActivityUtils.INSTANCE.goToMainActivity(getContext().getApplicationContext());
            getActivity().finish();
            return root;
        }




        adapter = new PlaylistAdapter(getContext());

        Spinner spinner = root.findViewById(R.id.playlist);

        List<String> groups = new ArrayList<>();
        // Spinner entries keep the order of getData(), so a spinner position indexes straight into
        // getData() in setActualPlaylistGroup.
        for (PlaylistGroupData pgd : playlistGroupData.getData()){
            groups.add(pgd.getName());
        }

        ArrayAdapter<String> arrayAdapter;
        arrayAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item,
                groups);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                    setActualPlaylistGroup(i);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        RecyclerView recyclerView =  root.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(),2));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {

                // Ignores positions outside the adapter's current list, which after a filter can
                // be shorter than allData.
                if(position < 0 || position >= adapter.getData().size())
                    return;

                // The position indexes the adapter's possibly filtered list, not allData.
                PlaylistData playlistData = adapter.getData().get(position);

                goToPlaylistChannels(playlistData);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));


        // Fills the grid right away instead of waiting for the spinner's callback.
        setActualPlaylistGroup(0);


        return root;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Log.d(TAG, "onSaveInstanceState: ");
        // Lets a recreated fragment restore the groups when the intent no longer carries them.
        outState.putSerializable(INTENT_KEY_GROUPS, playlistGroupData);

        super.onSaveInstanceState(outState);
    }

    /**
     * Shows group i unfiltered: returns early when there are no groups or i is already shown, then
     * replaces allData and the adapter contents. The card shows only for a "country" group with a
     * matching playlist, e.g. device region "DE" and a playlist whose country code is "DE".
     */
    public void setActualPlaylistGroup(int i) {
        if (playlistGroupData.getData().size() == 0) return;
        if(currentPlaylistGroupPos == i) return;

        currentPlaylistGroupPos = i;

        List<PlaylistData> playlistData = playlistGroupData.getData().get(i).getPlaylists();

        isCountry = playlistGroupData.getData().get(i).getSlug().equals("country");
        allData = playlistData;

        Log.d(TAG, "setActualPlaylistGroup: position: " + i + ", playlistdata: " + playlistData.size());

        adapter.clear();
        adapter.addAll(playlistData);

        // The lookup runs only while nothing has been found, so a region with no match is searched
        // again on each country selection.
        if(isCountry && currentCountryPlaylistData == null)
            currentCountryPlaylistData = getCurrentCountryPlaylist(playlistData);

        if(isCountry && currentCountryPlaylistData != null) {
            currentCountryCard.setVisibility(View.VISIBLE);
            currentCountryTv.setText(currentCountryPlaylistData.getName());
        } else {
            currentCountryCard.setVisibility(View.GONE);
        }

    }

    /**
     * Returns the first playlist whose country code equals the default locale's region code
     * exactly and case-sensitively, or null when none matches.
     */
    public PlaylistData getCurrentCountryPlaylist(List<PlaylistData> playlistData) {
        String countryCode = Locale.getDefault().getCountry();

        for (PlaylistData data : playlistData) {
            if(data.getCountryCode().equals(countryCode))
                return data;
        }

        return null;
    }

    private void goToPlaylistChannels(PlaylistData playlistData) {
        Intent intent = new Intent(getContext(), ChannelsActivity.class);
        intent.putExtra(ChannelsActivity.INTENT_KEY_PLAYLIST, playlistData);
        // CLEAR_TASK with NEW_TASK empties the current task, so ChannelsActivity becomes its only
        // activity and this screen is not kept on the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * An empty search restores the whole group; otherwise names are matched case-insensitively as
     * substrings, keeping allData's order, e.g. "news" matches "World News HD". Both sides are
     * lowercased with the default locale.
     */
    public void filter(String search){
        adapter.clear();
        if (search.equals("")){
            all=true;
            adapter.addAll(allData);
        }
        else{
            all=false;
            searchData = new ArrayList<>();
            for (PlaylistData playlistData : allData) {
                if (playlistData.getName().toLowerCase().contains(search.toLowerCase())) {
                    searchData.add(playlistData);
                }
            }
            adapter.addAll(searchData);
        }
    }
}
