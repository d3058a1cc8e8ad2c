/*
 * Checks that the debug menu item is hidden but still handled, and that the dialog it opens resets
 * the first-run state and sends the app back to MainActivity. TabsActivity is opened directly with
 * an empty groups response rather than through a launch. Its menu is inflated into a MenuBuilder
 * by hand, so item visibility can be read at once.
 */
package com.prilenex.worldtv.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.prilenex.worldtv.R;
import com.prilenex.worldtv.Screens;
import com.prilenex.worldtv.activities.MainActivity;
import com.prilenex.worldtv.activities.TabsActivity;
import com.prilenex.worldtv.server.models.PlaylistGroupDataResponse;
import com.prilenex.worldtv.util.PreferenceUtil;
import com.prilenex.worldtv.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The debug dialog behind the hidden menu item. */
@RunWith(RobolectricTestRunner.class)
public class DebugDialogTest {
    @Before
    public void setUp() throws Exception {
        Screens.backend();
        Screens.reset();
    }

    @Test
    public void hiddenMenuItemOpensDebugDialogWhichResetsFirstRun() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceUtil prefs = PreferenceUtil.getInstance(app);
        // These flags are set so that their reset by the dialog can be observed.
        prefs.setPrivacyPolicyAccepted(true);
        prefs.setChannelsTutorialClicked(true);
        TabsActivity tabs = Screens.open(new Intent(app, TabsActivity.class)
                .putExtra("groups", new Gson().fromJson("{\"data\":[]}", PlaylistGroupDataResponse.class)));
        Menu menu = new MenuBuilder(tabs);
        tabs.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_debug).isVisible());
        assertTrue(menu.findItem(R.id.action_open_steam_url).isVisible());

        // The click is handled even though the item is not visible in the menu.
        Util.handleMenuClick(tabs, R.id.action_debug);
        Screens.idle();
        Dialog dialog = ((DialogFragment) tabs.getSupportFragmentManager().findFragmentByTag("DEBUG_DIALOG")).getDialog();
        assertTrue(dialog.isShowing());
        // The flag is true before the click, so its change to false below comes from the dialog.
        assertTrue(prefs.channelsScraped());
        // Clicking channels_added clears the scraped, tutorial and privacy flags, starts
        // MainActivity and closes the dialog, as the assertions below check.
        dialog.findViewById(R.id.channels_added).performClick();
        Screens.idle();
        assertFalse(prefs.channelsScraped());
        assertFalse(prefs.channelsTutorialClicked());
        assertFalse(prefs.privacyPolicyAccepted());
        assertEquals(MainActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
        assertFalse(dialog.isShowing());
    }
}
