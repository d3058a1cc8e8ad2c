/*
 * Shows the channels of one playlist passed in the launching intent, loads them through an
 * observed API call, and lets the user search and open them. onCreate reads the playlist, sets up
 * the list and its click handler, shows a blocking dialog until the load finishes, then sets up
 * the banner. A successful load stores the channels back on the playlist object, and the search
 * listener and filter read from that same list. Pro status changes reach a listener registered in
 * onStart, which hides or shows the banner and the buy item.
 */
package com.prilenex.worldtv.activities;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilenex.worldtv.App;
import com.prilenex.worldtv.R;
import com.prilenex.worldtv.adapter.ChannelsAdapter;
import com.prilenex.worldtv.ads.banner.MultiBanner;
import com.prilenex.worldtv.billing.DialogProVersionActivated;
import com.prilenex.worldtv.server.WorldTVApiClient;
import com.prilenex.worldtv.server.models.ChannelsData;
import com.prilenex.worldtv.server.models.PlaylistData;
import com.prilenex.worldtv.util.AppTargetUtil;
import com.prilenex.worldtv.util.PreferenceUtil;
import com.prilenex.worldtv.util.Util;
import com.prilenex.worldtv.views.AppRatingView;

import java.util.ArrayList;
import java.util.List;

public class ChannelsActivity extends BaseActivity {
    /**
     * Intent extra key whose value must be a serializable PlaylistData; without it the activity
     * goes back to the main screen.
     */
    public static final String INTENT_KEY_PLAYLIST = "playlist";

    private static final String TAG = "ChannelsActivityLogs";

    ChannelsAdapter adapter;
    SearchView mSearchView;
    MenuItem mSearch;
    PlaylistData playlistData;
    /**
     * Rebuilt from scratch on every filter call.
     */
    List<ChannelsData> searchData;
    /**
     * True while the search query is empty and false while a filter is applied.
     */
    boolean all = true;
    /**
     * Null until onCreateOptionsMenu runs, which is why the pro listener checks it before hiding
     * the buy item.
     */
    Menu optionsMenu;
    MultiBanner multiBanner;
    ProgressDialog loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
        setContentView(R.layout.activity_channels);

        final ProgressBar progressBar = findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);

        final AppRatingView app_rating_view = findViewById(R.id.app_rating_view);

        // The rating prompt appears only when the app is not yet rated and at least one stream has
        // played successfully.
        if (!PreferenceUtil.getInstance(ChannelsActivity.this).isAppRated() && PreferenceUtil.getInstance(ChannelsActivity.this).streamSuccessfullyPlayed()) {
            app_rating_view.setVisibility(View.VISIBLE);
        }

        // A missing extra yields null, which is handled just below.
        playlistData = (PlaylistData) getIntent().getSerializableExtra(INTENT_KEY_PLAYLIST);

        // Returning after finish keeps the setup below from running with no playlist, so loading
        // stays null, which onDestroy checks.
        if (playlistData == null) {
            Util.debugToast(this, "playlistData == null");
            ActivityUtils.INSTANCE.goToMainActivity(getApplicationContext());
            finish();
            return;
        }

        PreferenceUtil.getInstance(ChannelsActivity.this).setChannelsScraped(true);

        if (getSupportActionBar() != null) {
            // The name is wrapped in small tags and parsed as HTML, so the subtitle renders
            // smaller and any markup inside the name is parsed too.
            getSupportActionBar().setSubtitle(Html.fromHtml("<small>" + playlistData.getName() + "</small>"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(AppTargetUtil.getPrimaryResColor())));
        }

        adapter = new ChannelsAdapter(this);
        RecyclerView recyclerView = findViewById(R.id.rv);
        // A grid with one column lays the channels out as a vertical list.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        adapter.setOnEventListener(new ChannelsAdapter.OnEventListener() {
            @Override
            public void onItemClicked(ChannelsData channelsData) {
                Log.d(TAG, "onItemClicked: " + channelsData.getName());

                // Receives the progress bar that was hidden above, along with the tapped channel.
                ActivityUtils.INSTANCE.goToPlayerWithInterstitialCheckingStreamResponse(ChannelsActivity.this, channelsData, progressBar);
            }
        });
        adapter.clear();
        adapter.setShowLanguage(true);

        // Indeterminate and not cancelable, so the user waits; it is dismissed on SUCCESS or ERROR,
        // or when the screen is destroyed first, and any other status leaves it showing.
        loading = ProgressDialog.show(ChannelsActivity.this, null, "Loading ...", true, false);

        // Observed with this activity as lifecycle owner, so status updates are tied to the
        // screen's lifecycle.
        WorldTVApiClient.loadChannels(ChannelsActivity.this, playlistData).observe(this, data -> {
            switch (data.getStatus()) {
                case SUCCESS:
                    loading.dismiss();
                    try {
                        // The loaded channels are stored on playlistData first because search
                        // reads them from there; the adapter receives a copy.
                        playlistData.setChannels(data.getData().getData());
                        adapter.setData(new ArrayList<>(playlistData.getChannels()));
                    } catch (Exception e) {
                        // Any exception while unpacking the response returns quietly, leaving the
                        // list empty; the dialog was already dismissed.
                        return;
                    }
                    break;

                case ERROR:
                    loading.dismiss();
                    break;

                default:
                    break;
            }
        });


        // Banners are not shown on adult playlists
        boolean is_adult = false;
        // The match is case-insensitive but exact: "Adult" or "XXX" counts as adult, while "Adult
        // TV" does not.
        String adultStr = playlistData.getName().toLowerCase();

        if (adultStr.equals("xxx") || adultStr.equals("adult")) {
            is_adult = true;
        }


        multiBanner = findViewById(R.id.multi_banner);
        if (multiBanner != null) {
            // The banner is registered as a lifecycle observer only when it is shown, so a hidden
            // banner does not follow the activity's lifecycle.
            if (PreferenceUtil.getInstance(ChannelsActivity.this).canShowBanner() && !is_adult) {
                multiBanner.setVisibility(View.VISIBLE);
                getLifecycle().addObserver(multiBanner);
            } else {
                multiBanner.setVisibility(View.GONE);
            }
        }

        multiBanner.setActivity(this);

        // Run here and again in onResume, so the fullscreen setting is applied again when the user
        // returns to this screen.
        Util.checkFullscreen(this, this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, the playlist screen is restored.
        ActivityUtils.INSTANCE.restorePlaylistActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        App.setOnProVersionChangedListener(onProVersionChangedListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Util.checkFullscreen(this, this);
        // This path can only hide the banner; showing it again on a downgrade is done by the pro
        // listener.
        boolean isProVersion = PreferenceUtil.getInstance(ChannelsActivity.this).isProVersion();

        if (isProVersion) {
            if (multiBanner != null) multiBanner.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The work is posted to the UI thread, so view changes happen there whatever thread calls the
     * listener, and any failure is logged rather than thrown.
     */
    final App.OnProVersionChangedListener onProVersionChangedListener = new App.OnProVersionChangedListener() {
        @Override
        public void onProVersionChanged(boolean isPro) {
            Log.w(TAG, "onProVersionChanged: " + "isPro: " + isPro);

            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (isPro) {
                                DialogProVersionActivated.show(ChannelsActivity.this);
                                multiBanner.setVisibility(View.GONE);
                                // The menu may not exist yet if the pro status changes before
                                // onCreateOptionsMenu.
                                if (optionsMenu != null)
                                    optionsMenu.findItem(R.id.action_buy_pro_version).setVisible(false);
                            } else {
                                multiBanner.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "run: ", e);
                        }
                    }
                });


            } catch (Exception e) {
                Log.e(TAG, "onProVersionChanged: ", e);
            }
        }
    };

    /**
     * Matches are case-insensitive substring matches over the full loaded list, so "bbc" matches
     * "BBC One". Results are appended to the adapter, and the caller clears it first; no matches
     * leaves the list empty.
     */
    private void filter(String text) {
        searchData = new ArrayList<>();

        for (ChannelsData items : playlistData.getChannels()) {
            if (items.getName().toLowerCase().contains(text.toLowerCase())) {
                searchData.add(items);
            }
        }
        adapter.addAll(searchData);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
        // Null when onCreate returned early for a missing playlist.
        if (loading != null) loading.dismiss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.main, menu);
        getMenuInflater().inflate(R.menu.menu_search, menu);
        getMenuInflater().inflate(R.menu.menu_load, menu);
        boolean isProVersion = PreferenceUtil.getInstance(ChannelsActivity.this).isProVersion(true);
        if (isProVersion) menu.findItem(R.id.action_buy_pro_version).setVisible(false);

        mSearch = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) mSearch.getActionView();
        mSearchView.setQueryHint("Search...");
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // already happens on every change of the text.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each change clears the list and then refills it: an empty query restores every
                // channel, and any other text applies the filter.
                adapter.clear();
                if (newText.equals("")) {
                    all = true;
                    adapter.addAll(playlistData.getChannels());
                } else {
                    all = false;
                    filter(newText);
                }
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up arrow is routed through onBackPressed, so it also restores the playlist
                // screen.
                this.onBackPressed();
                return true;
            default:
                // Other items go to the shared menu handler first and then to the superclass.
                Util.handleMenuClick(this, item.getItemId());
                return super.onOptionsItemSelected(item);
        }
    }
}
