/*
 * Robolectric tests of favourite channels, both through the screens and through
 * FavoriteChannelsHelper directly. The first test stars rows in a channel list, watches the tabs
 * screen's favourites page fill, and removes one there through the confirmation dialog. The second
 * drives the helper's add, remove, reorder and restart paths and checks the ids PreferenceUtil
 * stores. The private helpers star a row, read names from an adapter or from the helper's
 * LiveData, and build bare channels.
 */
package com.prilenex.worldtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.prilenex.worldtv.activities.ChannelsActivity;
import com.prilenex.worldtv.activities.TabsActivity;
import com.prilenex.worldtv.adapter.ChannelsAdapter;
import com.prilenex.worldtv.server.FavoriteChannelsHelper;
import com.prilenex.worldtv.server.models.ChannelsData;
import com.prilenex.worldtv.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoriteChannelsTest {
    private Context context;
    private PreferenceUtil prefs;

    @Before
    public void setUp() throws Exception {
        Screens.backend();
        Screens.reset();
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceUtil.getInstance(context);
    }

    /** Stars in a channel list fill the favourites tab, sorted by name; removing one asks first. */
    @Test
    public void starredChannelsShowSortedInFavoritesAndRemovalAsks() throws Exception {
        prefs.setChannelsScraped(true);
        Screens.launch();
        TabsActivity tabs = Screens.open(Screens.nextStarted());
        ((ViewPager) tabs.findViewById(R.id.view_pager)).setCurrentItem(1);
        // Page 1 of the pager is the favourites page; with nothing starred yet it shows its empty
        // view.
        RecyclerView favorites = tabs.findViewById(R.id.recycler_view);
        assertTrue(Screens.waitFor(() -> tabs.findViewById(R.id.favorites_empty).getVisibility() == View.VISIBLE));

        ChannelsActivity list = Screens.open(ChannelsTest.channelsIntent(ChannelsTest.playlist("United States", "/playlists/1/channels")));
        assertTrue(Screens.waitFor(() -> ChannelsTest.names(list).size() == 4));
        RecyclerView rows = list.findViewById(R.id.rv);
        star(rows, 0);
        // Starring goes through the helper's fetch, so the list is waited for; with two stars it
        // is sorted by name, putting Coast Weather before Liberty News HD.
        assertTrue(Screens.waitFor(() -> names(favorites).equals(Arrays.asList("Liberty News HD"))));
        star(rows, 1);
        assertTrue(Screens.waitFor(() -> names(favorites).equals(Arrays.asList("Coast Weather", "Liberty News HD"))));
        // Ids 1 and 2 are the list's first two channels, Liberty News HD and Coast Weather.
        assertEquals(new HashSet<>(Arrays.asList(1, 2)), prefs.getFavoriteChannels());
        assertEquals(View.GONE, tabs.findViewById(R.id.favorites_empty).getVisibility());
        assertTrue(Screens.shows(tabs, "Coast Weather"));

        // Favourites row 0 is Coast Weather; tapping its star only opens the confirmation, and the
        // stored ids stay as they are until the positive button is pressed.
        star(favorites, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(new HashSet<>(Arrays.asList(1, 2)), prefs.getFavoriteChannels());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Screens.waitFor(() -> names(favorites).equals(Arrays.asList("Liberty News HD"))));
        assertEquals(new HashSet<>(Arrays.asList(1)), prefs.getFavoriteChannels());
        assertEquals(context.getString(R.string.removed), ShadowToast.getTextOfLatestToast());
    }

    /** FavoriteChannelsHelper: adds fetch the channels by id (POST /channels) sorted by name, removal drops one, ids persist. */
    @Test
    public void helperAddsRemovesSortsAndKeepsIds() throws Exception {
        FavoriteChannelsHelper helper = FavoriteChannelsHelper.getInstance(context);
        // The helper's list may have no value at first; once it has one, with no ids stored it is
        // empty.
        assertTrue(Screens.waitFor(() -> helper.getFavoriteChannels().getValue() != null));
        assertTrue(helper.getFavoriteChannels().getValue().isEmpty());

        // Each add is waited for before the next, so the three fetches land one by one; the names
        // end sorted whatever the order 10, 6, 7 of the adds.
        helper.setFavorite(context, 10, true);
        assertTrue(Screens.waitFor(() -> names(helper).size() == 1));
        helper.setFavorite(context, 6, true);
        assertTrue(Screens.waitFor(() -> names(helper).size() == 2));
        helper.setFavorite(context, 7, true);
        assertTrue(Screens.waitFor(() -> names(helper).size() == 3));
        assertEquals(Arrays.asList("Alpen Musik", "Highland Tunes", "Info Seine"), names(helper));

        helper.setFavorite(context, 7, false);
        assertTrue(Screens.waitFor(() -> names(helper).size() == 2));
        assertEquals(Arrays.asList("Alpen Musik", "Highland Tunes"), names(helper));
        // isFavorite answers at once, while the stored set is waited for.
        assertFalse(helper.isFavorite(context, 7));
        assertTrue(Screens.waitFor(() -> prefs.getFavoriteChannels().equals(new HashSet<>(Arrays.asList(6, 10)))));

        List<ChannelsData> channels = Arrays.asList(channel(7, "Info Seine"), channel(6, "Alpen Musik"), channel(5, "Rhein Nachrichten"), channel(10, "Highland Tunes"));
        // With favourites 6 and 10, Alpen Musik and Highland Tunes move ahead of Info Seine and
        // Rhein Nachrichten. The input already had Info Seine before Rhein, so this case does not
        // tell whether the rest keeps its order or is sorted. The assertion reads the same
        // fixed-size list, so the reorder has to happen in place.
        helper.moveFavoritesToTheTop(context, channels);
        assertEquals(Arrays.asList("Alpen Musik", "Highland Tunes", "Info Seine", "Rhein Nachrichten"), ChannelsTest.names(channels));

        // A new process reads the stored ids and fetches their channels.
        Screens.reset();
        // After reset, this helper knows ids 6 and 10 only from the stored preferences, and
        // isFavorite is true before its fetch returns.
        FavoriteChannelsHelper restarted = FavoriteChannelsHelper.getInstance(context);
        assertTrue(restarted.isFavorite(context, 10));
        assertTrue(Screens.waitFor(() -> names(restarted).equals(Arrays.asList("Alpen Musik", "Highland Tunes"))));

        // A removal while the favourites could not be fetched (backend down) is still stored.
        Screens.reset();
        Screens.stopBackend();
        try {
            FavoriteChannelsHelper.getInstance(context).setFavorite(context, 10, false);
            assertTrue(Screens.waitFor(() -> prefs.getFavoriteChannels().equals(new HashSet<>(Arrays.asList(6)))));
        } finally {
            // Restarting in finally keeps a failed assertion from leaving the backend down for
            // later tests.
            Screens.restartBackend();
        }
    }

    /** Taps the star of the row at the position. */
    private static void star(RecyclerView rows, int position) {
        // A holder exists only once its row is laid out, so the click waits for it; idling
        // afterwards runs the work the click posted.
        assertTrue(Screens.waitFor(() -> rows.findViewHolderForAdapterPosition(position) != null));
        rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.favorite_icon).performClick();
        Screens.idle();
    }

    private static List<String> names(RecyclerView rows) {
        return ChannelsTest.names(((ChannelsAdapter) rows.getAdapter()).getData());
    }

    private static List<String> names(FavoriteChannelsHelper helper) {
        List<ChannelsData> channels = helper.getFavoriteChannels().getValue();
        return channels == null ? Collections.emptyList() : ChannelsTest.names(channels);
    }

    private static ChannelsData channel(int id, String name) {
        // The name is pasted into the JSON without escaping, so it must contain no quote or
        // backslash; only id and name are given.
        return new Gson().fromJson("{\"id\":" + id + ",\"name\":\"" + name + "\"}", ChannelsData.class);
    }
}
