/*
 * Robolectric tests of favourite stations. Ids stored in PreferenceUtil are fetched with a POST to
 * /stations and shown by title on the first-run screen's favourites tab, and removal there asks
 * first. FavoriteStationsHelper adds, toggles and removes ids, including while the backend is
 * down. Row names come from FirstRunScreensTest.names, so only laid-out rows count.
 */
package com.prilenex.worldtv;

import static com.prilenex.worldtv.FirstRunScreensTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.prilenex.worldtv.activities.tabs.initialcontent.FavoriteStationsFragment;
import com.prilenex.worldtv.server.FavoriteStationsHelper;
import com.prilenex.worldtv.server.models.StationChannel;
import com.prilenex.worldtv.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The favourite stations tab of the first-run screen, and FavoriteStationsHelper beneath it. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteStationsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Screens.backend();
        Screens.reset();
    }

    @Test
    public void storedFavoritesByTitleRemovedAfterAskingUntilEmpty() throws Exception {
        // Ids 101 and 301 are Liberty News and Info Seine; sorted by title, Info Seine comes
        // first.
        PreferenceUtil.getInstance(app).setFavoriteStations(new HashSet<>(List.of(101, 301)));
        AppCompatActivity first = FirstRunScreensTest.firstRunScreen();
        View tab = FirstRunScreensTest.fragment(first, FavoriteStationsFragment.class).requireView();
        RecyclerView list = tab.findViewById(R.id.recycler_view);
        assertTrue(Screens.waitFor(() -> names(list).equals(List.of("Info Seine", "Liberty News"))));
        assertTrue(Screens.backend().requests().stream().anyMatch(r -> r.startsWith("POST /stations")));

        // The negative button cancels, so neither the rows nor the stored ids change.
        list.getChildAt(0).findViewById(R.id.favorite_icon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.idle();
        assertEquals(List.of("Info Seine", "Liberty News"), names(list));
        assertEquals(Set.of(101, 301), PreferenceUtil.getInstance(app).getFavoriteStations());

        // Removing the first row drops Info Seine and so id 301, leaving {101}.
        removeFirstRow(list);
        assertTrue(Screens.waitFor(() -> names(list).equals(List.of("Liberty News"))));
        assertTrue(Screens.waitFor(() -> PreferenceUtil.getInstance(app).getFavoriteStations().equals(Set.of(101))));

        // Removing the last row hides the list and shows the empty view in its place.
        removeFirstRow(list);
        assertTrue(Screens.waitFor(() -> tab.findViewById(R.id.favorites_empty).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void helperAddsByReloadingRemovesAndSortsByTitle() throws Exception {
        // Stored ids 402 and 101 are Highland Radio TV and Liberty News; adding 202 fetches again,
        // and Alpen Musik sorts in first.
        PreferenceUtil.getInstance(app).setFavoriteStations(new HashSet<>(List.of(402, 101)));
        FavoriteStationsHelper helper = FavoriteStationsHelper.getInstance(app);
        LiveData<List<StationChannel>> favorites = helper.getFavoriteStations();
        assertTrue(Screens.waitFor(() -> titles(favorites).equals(List.of("Highland Radio TV", "Liberty News"))));

        helper.setFavorite(app, 202, true);
        assertTrue(Screens.waitFor(() -> titles(favorites).equals(List.of("Alpen Musik", "Highland Radio TV", "Liberty News"))));
        assertTrue(helper.isFavorite(app, 202));

        // Toggling 101, which is a favourite, removes it: Liberty News leaves the list and 101
        // leaves the stored set.
        helper.toggleFavorite(app, 101);
        assertTrue(Screens.waitFor(() -> titles(favorites).equals(List.of("Alpen Musik", "Highland Radio TV"))));
        assertTrue(Screens.waitFor(() -> PreferenceUtil.getInstance(app).getFavoriteStations().equals(Set.of(402, 202))));

        // A removal while the favourites could not be fetched (backend down) is still stored.
        Screens.reset();
        // After reset, a fresh helper with the backend stopped still writes the removal of 202 to
        // the preferences.
        Screens.stopBackend();
        try {
            FavoriteStationsHelper.getInstance(app).setFavorite(app, 202, false);
            assertTrue(Screens.waitFor(() -> PreferenceUtil.getInstance(app).getFavoriteStations().equals(Set.of(402))));
        } finally {
            Screens.restartBackend();
        }
    }

    private static void removeFirstRow(RecyclerView list) {
        // Clicks the first laid-out row's star and confirms with the positive button; it does not
        // idle, so callers wait for the result.
        list.getChildAt(0).findViewById(R.id.favorite_icon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Gives an empty list while the LiveData has no value, so waits compare against it instead of
     * failing on null.
     */
    private static List<String> titles(LiveData<List<StationChannel>> stations) {
        List<String> titles = new ArrayList<>();
        if (stations.getValue() != null) {
            for (StationChannel s : stations.getValue()) titles.add(s.title);
        }
        return titles;
    }
}
