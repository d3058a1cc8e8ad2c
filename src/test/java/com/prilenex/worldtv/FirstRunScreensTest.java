/*
 * Robolectric tests of the first-run path. The launcher opens InitialStationsActivity, whose
 * countries list, privacy dialog and search intro prompt are checked. A country opens
 * StationsActivity, whose rows open their page and store favourites, and whose first back asks
 * about search. firstRunScreen, fragment and names are shared with FavoriteStationsTest, and
 * exitStatus turns a process exit into a recorded status.
 */
package com.prilenex.worldtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.prilenex.worldtv.activities.InitialStationsActivity;
import com.prilenex.worldtv.activities.SearchChannelsActivity;
import com.prilenex.worldtv.activities.StationsActivity;
import com.prilenex.worldtv.activities.tabs.initialcontent.InitialStationsFragment;
import com.prilenex.worldtv.server.models.AppConfigData;
import com.prilenex.worldtv.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/** The first-run screen and a country's stations (a tall screen shows every country row). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class FirstRunScreensTest {
    /**
     * The view id of the tap target prompt; finding it in the window's decor view shows the search
     * intro is on screen.
     */
    private static final int PROMPT_VIEW = uk.co.samuelwall.materialtaptargetprompt.R.id.material_target_prompt_view;

    @Before
    public void setUp() throws Exception {
        Screens.backend();
        Screens.reset();
    }

    @Test
    public void countriesByNamePrivacyUntilAcceptedAndSearchIntro() throws Exception {
        AppCompatActivity first = firstRunScreen();
        RecyclerView countries = fragment(first, InitialStationsFragment.class).requireView().findViewById(R.id.recycler_view);
        assertTrue(Screens.waitFor(() -> names(countries).size() == 4));
        // The countries show sorted by name.
        assertEquals(List.of("France", "Germany", "United Kingdom", "United States"), names(countries));
        assertTrue(Screens.waitFor(() -> first.getWindow().getDecorView().findViewById(PROMPT_VIEW) != null));

        DialogFragment privacy = privacyDialog(first);
        assertTrue(privacy.getDialog().isShowing());
        // Declining ends the process with status 0 and stores no acceptance, so the next open asks
        // again.
        assertEquals(0, exitStatus(() -> privacy.getDialog().findViewById(R.id.decline).performClick()));
        assertFalse(PreferenceUtil.getInstance(first).privacyPolicyAccepted());

        AppCompatActivity again = Screens.open(first.getIntent());
        DialogFragment privacyAgain = privacyDialog(again);
        privacyAgain.getDialog().findViewById(R.id.accept).performClick();
        Screens.idle();
        // Accepting dismisses the dialog fragment and stores acceptance; a third open then finds
        // no dialog, and privacyDialog returns null.
        assertFalse(privacyAgain.isAdded());
        assertTrue(PreferenceUtil.getInstance(again).privacyPolicyAccepted());
        assertNull(privacyDialog(Screens.open(first.getIntent())));
    }

    @Test
    public void countryStationsOpenTheirSiteStoreFavoriteAndBackAsksOnceToSearch() throws Exception {
        AppCompatActivity first = firstRunScreen();
        RecyclerView countries = fragment(first, InitialStationsFragment.class).requireView().findViewById(R.id.recycler_view);
        assertTrue(Screens.waitFor(() -> names(countries).size() == 4));
        // Row 0 is France, the first name in sorted order.
        countries.getChildAt(0).performClick();
        Intent next = Screens.nextStarted();
        assertEquals(StationsActivity.class.getName(), next.getComponent().getClassName());

        AppCompatActivity stations = Screens.open(next);
        RecyclerView list = stations.findViewById(R.id.recycler_view);
        assertTrue(Screens.waitFor(() -> names(list).size() == 2));
        // Station rows come in this order, not sorted by name as the countries are.
        assertEquals(List.of("Info Seine", "Cinéma Lumière"), names(list));
        assertEquals("🇫🇷", ((TextView) list.getChildAt(0).findViewById(R.id.logo_unicode)).getText().toString());

        list.getChildAt(0).performClick();
        Intent tab = Screens.nextStarted();
        // A station row opens its page through an ACTION_VIEW intent on the backend's base URL.
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(Screens.backend().baseUrl() + "/pages/info-seine", tab.getDataString());

        list.getChildAt(1).findViewById(R.id.favorite_icon).performClick();
        // 302 is the id of the second row, Cinéma Lumière.
        assertTrue(Screens.waitFor(() -> PreferenceUtil.getInstance(stations).getFavoriteStations().contains(302)));

        // The first back only asks: the dialog shows and the screen keeps running. Its positive
        // button starts SearchChannelsActivity with an app config holding the backend's start URL.
        stations.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertFalse(stations.isFinishing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent search = Screens.nextStarted();
        assertEquals(SearchChannelsActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(Screens.backend().baseUrl() + "/pages/start",
                ((AppConfigData) search.getSerializableExtra("app_config")).getStartUrl());
        // The second back does not ask again and finishes the screen.
        stations.onBackPressed();
        assertTrue(stations.isFinishing());
    }

    /** The first-run screen the launcher opens on a first run. */
    static AppCompatActivity firstRunScreen() throws Exception {
        Screens.launch();
        Intent next = Screens.nextStarted();
        assertEquals(InitialStationsActivity.class.getName(), next.getComponent().getClassName());
        AppCompatActivity first = Screens.open(next);
        // The search button's presence is taken as the sign that the screen's content is laid out.
        assertTrue(Screens.waitFor(() -> first.findViewById(R.id.search_channels_btn) != null));
        return first;
    }

    static <T extends Fragment> T fragment(AppCompatActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Returns the first attached fragment of the type, or null when there is none.
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /** The titles of the rows on screen. */
    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Only rows laid out as children are read, top to bottom, so a row out of view is left
        // out.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private static DialogFragment privacyDialog(AppCompatActivity activity) {
        // Idling first lets pending fragment transactions commit before the lookup; a missing tag
        // gives null, and a present fragment must already hold its Dialog.
        Screens.idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PRIVACY_POLICY_DIALOG");
        if (dialog != null) assertNotNull(dialog.getDialog());
        return dialog;
    }

    /** The status the action exits the process with, the exit being stopped; -1 when it doesn't exit. */
    private static int exitStatus(Runnable action) {
        // The one-element array lets the anonymous class record the code; it stays -1 when the
        // action never exits.
        int[] status = {-1};
        // The empty permission checks let every other action pass, including setting the manager
        // back to null in finally. checkExit records the code and throws, so System.exit comes
        // back here as a SecurityException.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            action.run();
        } catch (SecurityException e) {
            // the exit, stopped
        } finally {
            // Clearing the manager here restores normal exit handling even when the action throws
            // something else.
            System.setSecurityManager(null);
        }
        return status[0];
    }
}
