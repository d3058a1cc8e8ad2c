/*
 * Robolectric tests of the channel list screen: the rows a playlist link loads, a reused row's
 * logo, the search filter, the banner per playlist, where back leads, and the loading dialog on an
 * early exit. Each test starts with Screens.backend() and Screens.reset(), and setUp also empties
 * ActivityUtils.lastGroups. The static helpers build playlists, their intents and name lists, and
 * the favourites and player tests use them too.
 */
package com.prilenex.worldtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.prilenex.worldtv.activities.ActivityUtils;
import com.prilenex.worldtv.activities.ChannelsActivity;
import com.prilenex.worldtv.activities.MainActivity;
import com.prilenex.worldtv.activities.TabsActivity;
import com.prilenex.worldtv.adapter.ChannelsAdapter;
import com.prilenex.worldtv.server.models.ChannelsData;
import com.prilenex.worldtv.server.models.PlaylistData;
import com.prilenex.worldtv.server.models.PlaylistGroupDataResponse;
import com.prilenex.worldtv.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    @Before
    public void setUp() throws Exception {
        Screens.backend();
        Screens.reset();
        // lastGroups is static, so it is set through reflection with a null target; a value left
        // by an earlier test would make the first back below lead to the tabs instead of
        // MainActivity.
        Field groups = ActivityUtils.class.getDeclaredField("lastGroups");
        groups.setAccessible(true);
        groups.set(null, null);
    }

    /** A playlist's channels, the search box, the banner, and back to the playlists screen. */
    @Test
    public void listsFiltersAndGoesBackToThePlaylists() throws Exception {
        ChannelsActivity channels = Screens.open(channelsIntent(playlist("United States", "/playlists/1/channels")));
        // The channels arrive asynchronously; waiting for all four before reading the order keeps
        // the assertion from seeing a partly filled adapter.
        assertTrue(Screens.waitFor(() -> names(channels).size() == 4));
        assertEquals(Arrays.asList("Liberty News HD", "Coast Weather", "Metro Music", "Kids Corner"), names(channels));
        assertTrue(Screens.shows(channels, "Kids Corner"));
        assertEquals(View.VISIBLE, channels.findViewById(R.id.multi_banner).getVisibility());

        // A row reused for a channel without a logo keeps the default icon, even while the former logo loads.
        RecyclerView rows = channels.findViewById(R.id.rv);
        // The Gson round trip makes a separate copy of the first channel, so changing its logo URL
        // leaves the adapter's own item as it was.
        ChannelsData withLogo = new Gson().fromJson(new Gson().toJson(((ChannelsAdapter) rows.getAdapter()).getItem(0)), ChannelsData.class);
        withLogo.setLogoUrl(withLogo.getLogoUrl() + "?reused");
        ChannelsAdapter adapter = new ChannelsAdapter(channels);
        adapter.setData(Arrays.asList(withLogo, ((ChannelsAdapter) rows.getAdapter()).getItem(1)));
        // Binding position 0 and then position 1 into one holder is the reuse: the first bind
        // starts a logo load, and the second reassigns the row before that load can end.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(rows, 0);
        ImageView logo = row.itemView.findViewById(R.id.logo);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        // The stand-in answers within milliseconds; two seconds leave the former load time to land.
        long until = System.currentTimeMillis() + 2000;
        // At 20 ms a round, the two seconds give about 100 passes of Screens.idle before the icon
        // is checked.
        while (System.currentTimeMillis() < until) {
            Screens.idle();
            Thread.sleep(20);
        }
        assertEquals(R.drawable.ic_tv, shadowOf(logo.getDrawable()).getCreatedFromResId());

        SearchView search = (SearchView) shadowOf(channels).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // Matching ignores case: NEWS keeps Liberty News HD, a query without a match empties the
        // list, and an empty query restores all four.
        search.setQuery("NEWS", false);
        assertEquals(Arrays.asList("Liberty News HD"), names(channels));
        search.setQuery("zzz", false);
        assertEquals(0, names(channels).size());
        search.setQuery("", false);
        assertEquals(4, names(channels).size());

        // No groups were kept by this run: back goes to the main activity, which loads them.
        channels.onBackPressed();
        assertEquals(MainActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
        assertTrue(channels.isFinishing());

        // With the scrape flag set, the launch goes to the tabs screen and carries the groups in
        // its intent; playlist 2 of group 1 there is the Adult playlist opened next.
        PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).setChannelsScraped(true);
        Screens.launch();
        Intent tabs = Screens.nextStarted();
        PlaylistGroupDataResponse groups = (PlaylistGroupDataResponse) tabs.getSerializableExtra(TabsActivity.INTENT_KEY_GROUPS);
        PlaylistData adult = groups.getData().get(1).getPlaylists().get(2);
        assertEquals("Adult", adult.getName());
        ChannelsActivity adultChannels = Screens.open(channelsIntent(adult));
        assertTrue(Screens.waitFor(() -> names(adultChannels).size() == 2));
        // Unlike the first list, the Adult playlist hides the banner.
        assertEquals(View.GONE, adultChannels.findViewById(R.id.multi_banner).getVisibility());

        adultChannels.onBackPressed();
        Intent back = Screens.nextStarted();
        assertEquals(TabsActivity.class.getName(), back.getComponent().getClassName());
        // This time back leads to TabsActivity and hands over all three groups the launch loaded.
        assertEquals(3, ((PlaylistGroupDataResponse) back.getSerializableExtra(TabsActivity.INTENT_KEY_GROUPS)).getData().size());
    }

    /** Leaving a playlist before its channels arrive closes the loading dialog with the screen. */
    @Test
    public void leavingBeforeTheChannelsArriveClosesTheLoadingDialog() {
        ActivityController<ChannelsActivity> screen = Robolectric.buildActivity(ChannelsActivity.class,
                channelsIntent(playlist("United States", "/playlists/1/channels"))).create();
        // Only create has run, so the channels have not arrived and the latest dialog is the
        // loading one; destroying the screen must dismiss it.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        screen.destroy();
        assertFalse(loading.isShowing());
    }

    static PlaylistData playlist(String name, String channelsLink) {
        PlaylistData playlist = new PlaylistData();
        playlist.setName(name);
        playlist.setChannelsLink(channelsLink);
        return playlist;
    }

    static Intent channelsIntent(PlaylistData playlist) {
        return new Intent(RuntimeEnvironment.getApplication(), ChannelsActivity.class).putExtra(ChannelsActivity.INTENT_KEY_PLAYLIST, playlist);
    }

    /** The names of the channels the activity's list holds. */
    static List<String> names(ChannelsActivity activity) {
        // Reads the adapter's data rather than the laid-out rows, so channels out of view still
        // count.
        return names(((ChannelsAdapter) ((RecyclerView) activity.findViewById(R.id.rv)).getAdapter()).getData());
    }

    static List<String> names(List<ChannelsData> channels) {
        List<String> names = new ArrayList<>();
        for (ChannelsData channel : channels) names.add(channel.getName());
        return names;
    }
}
