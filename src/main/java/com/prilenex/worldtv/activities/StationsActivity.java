/*
 * Fills a RecyclerView with the station list from the intent through StationsAdapter. Tapping a
 * station opens its URL in a Custom Tab, possibly after an interstitial. The config from the
 * intent decides whether the first Back shows the add-channels prompt.
 */
package com.prilenex.worldtv.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilenex.worldtv.R;
import com.prilenex.worldtv.adapter.StationsAdapter;
import com.prilenex.worldtv.dialogs.AskAddChannels;
import com.prilenex.worldtv.server.models.AppConfigData;
import com.prilenex.worldtv.server.models.StationChannel;
import com.prilenex.worldtv.util.AppTargetUtil;

import java.util.List;

/**
 * One country's stations, all shown with the country's flag. When the config asks to add
 * channels, the first Back asks whether to search for more channels instead of leaving.
 */
public class StationsActivity extends BaseActivity {

    private static final String TAG = "StationsActivity";

    AppConfigData appConfigData;
    /**
     * Not saved in instance state, so after the activity is recreated the prompt can appear again.
     */
    boolean askAddChannelsShown = false;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stations);

        // The unchecked cast trusts the sender to put a list of StationChannel under "stations".
        List<StationChannel> stations = (List<StationChannel>) getIntent().getSerializableExtra("stations");
        String unicodeLogo = getIntent().getStringExtra("unicode_logo");
        appConfigData = (AppConfigData) getIntent().getSerializableExtra("app_config");

        if (getSupportActionBar() != null)
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, AppTargetUtil.getPrimaryResColor())));

        StationsAdapter adapter = new StationsAdapter(this, new StationsAdapter.OnEventListener() {
            @Override
            public void channelClicked(StationChannel channel) {
                // ActivityUtils decides whether an interstitial runs before the tab opens.
                ActivityUtils.INSTANCE.openChromeCustomTabWithInterstitial(StationsActivity.this, channel.url);
            }
        }, false);
        adapter.useUnicodeLogo(unicodeLogo);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        adapter.swapDataset(stations);
    }

    @Override
    public void onBackPressed() {
        // The first Back sets the flag and shows the prompt; the second Back reaches super and
        // leaves. When addChannels() is false, Back leaves at once.
        if (appConfigData.addChannels() && !askAddChannelsShown) {
            askAddChannelsShown = true;
            AskAddChannels.show(this, appConfigData);
            return;
        }
        super.onBackPressed();
    }
}
