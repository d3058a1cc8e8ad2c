/*
 * Drives the playlists screen of a later run under Robolectric through the Screens helpers. With
 * the channels-scraped preference set, launching the app leads to TabsActivity, and the tests then
 * use its group spinner, playlist grid, current-country card, options menu and kill-switch dialog.
 * setUp gives each test the shared backend and fresh app singletons. tearDown clears the
 * kill-switch entry so later tests start without it. The tap helper turns a list position into a
 * down/up touch pair, which the grid's touch listener reads as a click.
 */
package com.prilenex.worldtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.prilenex.worldtv.activities.ChannelsActivity;
import com.prilenex.worldtv.activities.TabsActivity;
import com.prilenex.worldtv.activities.tabs.SectionsPagerAdapter;
import com.prilenex.worldtv.billing.ProVersionDialog;
import com.prilenex.worldtv.server.models.PlaylistData;
import com.prilenex.worldtv.stub.BackendStub;
import com.prilenex.worldtv.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /** The package WorldTVApiClient asks the kill switch about. */
    private static final String KILL_SWITCH_PACKAGE = "com.example.liveplayer";

    @Before
    public void setUp() throws Exception {
        // backend() comes first because it starts the backend and sets the URL system properties
        // the app reads, so it must run before reset and before any activity is built.
        Screens.backend();
        // reset waits until no backend call or tracking post of an earlier test is still running,
        // then nulls the cached singletons so this test's application builds new ones.
        Screens.reset();
    }

    @After
    public void tearDown() throws Exception {
        // Passing null clears the entry on the backend this JVM shares, so a test that fails
        // before its own midway clear does not leave the kill switch set for later tests.
        Screens.backend().setKillSwitch(KILL_SWITCH_PACKAGE, null);
    }

    /** A later run opens the playlist groups; the kill switch, a tap on a playlist, the menu. */
    @Test
    public void laterRunShowsGroupsAndOpensAPlaylist() throws Exception {
        BackendStub backend = Screens.backend();
        backend.setKillSwitch(KILL_SWITCH_PACKAGE, "com.prilenex.worldtv.next");
        // With the channels marked as scraped, the launcher starts TabsActivity, as the next two
        // lines check.
        PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).setChannelsScraped(true);
        Screens.launch();
        Intent tabsIntent = Screens.nextStarted();
        assertEquals(TabsActivity.class.getName(), tabsIntent.getComponent().getClassName());
        // Screens.open builds the activity from the intent and runs setup, so the screen is
        // created, started and resumed before any view is read.
        TabsActivity tabs = Screens.open(tabsIntent);

        Spinner groups = tabs.findViewById(R.id.playlist);
        // The spinner holds three groups and starts on Countries, whose list shows Germany. The
        // current-country card names the country that matches the default locale, here United
        // States.
        assertEquals(3, groups.getCount());
        assertEquals("Countries", groups.getSelectedItem());
        assertTrue(Screens.shows(tabs, "Germany"));
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.current_country).getVisibility());
        assertEquals("United States", ((TextView) tabs.findViewById(R.id.country_name)).getText().toString());

        // The stand-in now lists the package under /killswitch: the dialog sends the user to the store.
        assertTrue(Screens.waitFor(() -> tabs.getSupportFragmentManager().findFragmentByTag("K_SWITCH_DIALOG") != null));
        // The fragment is looked up by tag again because the lambda above only proved that it
        // exists.
        Dialog killSwitch = ((DialogFragment) tabs.getSupportFragmentManager().findFragmentByTag("K_SWITCH_DIALOG")).getDialog();
        View download = killSwitch.findViewById(R.id.download_btn);
        // findStateDrawableIndex returns -1 when no entry fits the given state set, so 0 or more
        // proves the background has a drawable for the button's unpressed state.
        assertTrue("drawn when not pressed", ((StateListDrawable) download.getBackground()).findStateDrawableIndex(download.getDrawableState()) >= 0);
        // The click starts a VIEW intent for the store page of the package the backend returned,
        // and the dialog is still showing afterwards.
        download.performClick();
        Intent store = Screens.nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.prilenex.worldtv.next", store.getDataString());
        assertTrue(killSwitch.isShowing());

        // Index 1 is the second group, whose list has Adult. Countries items and the
        // current-country card disappear.
        groups.setSelection(1);
        assertTrue(Screens.shows(tabs, "Adult"));
        assertFalse(Screens.texts(tabs).contains("Germany"));
        assertEquals(View.GONE, tabs.findViewById(R.id.current_country).getVisibility());

        RecyclerView grid = tabs.findViewById(R.id.rv);
        // Grid position 1 of that group is Music, so the started ChannelsActivity carries that
        // PlaylistData as a serializable extra.
        tap(grid, 1);
        Intent channels = Screens.nextStarted();
        assertEquals(ChannelsActivity.class.getName(), channels.getComponent().getClassName());
        assertEquals("Music", ((PlaylistData) channels.getSerializableExtra(ChannelsActivity.INTENT_KEY_PLAYLIST)).getName());

        // Back on Countries, tapping the card opens ChannelsActivity with the United States
        // playlist.
        groups.setSelection(0);
        assertTrue(Screens.shows(tabs, "Germany"));
        tabs.findViewById(R.id.current_country).performClick();
        assertEquals("United States", ((PlaylistData) Screens.nextStarted().getSerializableExtra(ChannelsActivity.INTENT_KEY_PLAYLIST)).getName());

        // On this screen the menu hides search and offers the Pro purchase. Clicking the purchase
        // item adds a ProVersionDialog under the BUY_PRO_DIALOG tag.
        Menu menu = shadowOf(tabs).getOptionsMenu();
        assertNotNull(menu);
        assertFalse(menu.findItem(R.id.action_search).isVisible());
        assertTrue(menu.findItem(R.id.action_buy_pro_version).isVisible());
        shadowOf(tabs).clickMenuItem(R.id.action_buy_pro_version);
        assertTrue(Screens.waitFor(() -> tabs.getSupportFragmentManager().findFragmentByTag("BUY_PRO_DIALOG") instanceof ProVersionDialog));

        shadowOf(tabs).clickMenuItem(R.id.action_close);
        // Idling lets the confirmation dialog show before it is read as the latest dialog. Its
        // negative button only dismisses it, and the activity keeps running.
        Screens.idle();
        AlertDialog close = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(close.isShowing());
        close.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.idle();
        assertFalse(close.isShowing());
        assertFalse(tabs.isFinishing());

        // No playlist of the Countries group matches a Japanese locale: no current-country card. The package is
        // off the kill-switch list now: the backend answers 404 and no dialog opens.
        backend.setKillSwitch(KILL_SWITCH_PACKAGE, null);
        // The count taken before reopening lets the wait below pick out this screen's one
        // kill-switch request from the earlier ones.
        long killSwitchAsked = killSwitchRequests(backend);
        // The default locale is saved and restored in finally, so a failing assertion cannot leave
        // Japan as the locale for later tests.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.JAPAN);
            TabsActivity japan = Screens.open(tabsIntent);
            assertTrue(Screens.shows(japan, "Germany"));
            assertEquals(View.GONE, japan.findViewById(R.id.current_country).getVisibility());
            // Waiting for exactly one more request and for all calls to finish means the 404 has
            // been handled before the missing dialog is checked; checking sooner could pass before
            // the answer lands.
            assertTrue(Screens.waitFor(() -> killSwitchRequests(backend) == killSwitchAsked + 1 && Screens.callsDone()));
            assertNull(japan.getSupportFragmentManager().findFragmentByTag("K_SWITCH_DIALOG"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** The playlists screen recreated (turned): the restored tab takes the search, the restored kill-switch dialog its package. */
    @Test
    public void recreatedScreenKeepsSearchAndKillSwitch() throws Exception {
        Screens.backend().setKillSwitch(KILL_SWITCH_PACKAGE, "com.prilenex.worldtv.next");
        PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).setChannelsScraped(true);
        Screens.launch();
        // The activity is built through a controller instead of Screens.open so that the same
        // screen can be recreated below.
        ActivityController<TabsActivity> screen = Robolectric.buildActivity(TabsActivity.class, Screens.nextStarted()).setup();
        assertTrue(Screens.waitFor(() -> screen.get().getSupportFragmentManager().findFragmentByTag("K_SWITCH_DIALOG") != null));
        assertTrue(Screens.shows(screen.get(), "Germany"));

        // recreate destroys and rebuilds the activity as a rotation does. The fragment manager
        // restores the kill-switch dialog, which is then found by tag among the restored
        // fragments.
        screen.recreate();
        TabsActivity tabs = screen.get();
        DialogFragment restored = (DialogFragment) tabs.getSupportFragmentManager().getFragments().stream()
                .filter(f -> "K_SWITCH_DIALOG".equals(f.getTag())).findFirst().get();
        // The restored dialog still holds its package, so its button leads to the same store URL.
        restored.getDialog().findViewById(R.id.download_btn).performClick();
        assertEquals("market://details?id=com.prilenex.worldtv.next", Screens.nextStarted().getDataString());

        assertTrue(Screens.shows(tabs, "Germany"));
        ((SectionsPagerAdapter) ((ViewPager) tabs.findViewById(R.id.view_pager)).getAdapter()).search("germ", 0);
        assertTrue(Screens.waitFor(() -> !Screens.texts(tabs).contains("France")));
        assertTrue(Screens.texts(tabs).contains("Germany"));
    }

    /**
     * Counts every request the backend has logged since it started whose path has /killswitch/, so
     * callers compare against an earlier count, not a fixed number.
     */
    private static long killSwitchRequests(BackendStub backend) {
        return backend.requests().stream().filter(r -> r.contains("/killswitch/")).count();
    }

    /** A finger tap on the list item at the position, as RecyclerTouchListener reads it. */
    static void tap(RecyclerView list, int position) {
        // findViewByPosition returns null until the layout manager has laid out a view for the
        // position, so the tap waits for it.
        assertTrue(Screens.waitFor(() -> list.getLayoutManager().findViewByPosition(position) != null));
        View item = list.getLayoutManager().findViewByPosition(position);
        // getLeft and getTop are relative to the list, so x and y are the item's centre in the
        // list's own coordinates, which dispatchTouchEvent expects.
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point 50 ms apart form a short tap rather than a scroll or
        // a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
