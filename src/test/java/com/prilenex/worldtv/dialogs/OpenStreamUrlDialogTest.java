/*
 * Drives the open-stream-URL dialog under Robolectric from two screens: the add-URL button on the
 * first-run stations screen and an options-menu item on the tabs screen. Each submission types
 * into the dialog's URL field, clicks its open button and calls Screens.idle(). It then checks the
 * toast, whether the dialog is still showing, the saved custom stream URL and the next started
 * activity. The menu path runs after the first-run path in the same test because it expects the
 * field to come prefilled with the URL saved there. A separate test checks the static URL rule
 * directly.
 */
package com.prilenex.worldtv.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.prilenex.worldtv.R;
import com.prilenex.worldtv.Screens;
import com.prilenex.worldtv.activities.ExoPlayerActivity;
import com.prilenex.worldtv.activities.InitialStationsActivity;
import com.prilenex.worldtv.activities.MainActivity;
import com.prilenex.worldtv.activities.TabsActivity;
import com.prilenex.worldtv.server.models.AppConfigData;
import com.prilenex.worldtv.server.models.PlaylistGroupDataResponse;
import com.prilenex.worldtv.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A stream URL opened from the first-run screen and from the options menu. */
@RunWith(RobolectricTestRunner.class)
public class OpenStreamUrlDialogTest {
    private Application app;
    private PreferenceUtil prefs;

    @Before
    public void setUp() throws Exception {
        Screens.backend();
        Screens.reset();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceUtil.getInstance(app);
    }

    @Test
    public void streamUrlFromFirstRunScreenAndMenu() throws Exception {
        prefs.setPrivacyPolicyAccepted(true);
        AppCompatActivity first = Screens.open(new Intent(app, InitialStationsActivity.class)
                .putExtra("add_channels_data", AppConfigData.getAddChannelsDataPlaceholder()).putExtra("country_code", "US"));
        first.findViewById(R.id.add_url_btn).performClick();
        Dialog dialog = shown(first);
        // A host with no scheme is rejected. The invalid-URL toast shows and the dialog stays open
        // for another try, which matches isValidUrl returning false for the same string below.
        submit(dialog, "example.com/live.m3u8");
        assertEquals(app.getString(R.string.invalid_url), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        String url = Screens.backend().baseUrl() + "/media/tone.wav";
        submit(dialog, url);
        assertFalse(dialog.isShowing());
        assertPlays(url);

        // The dialog is reopened and given a particular address. Instead of playing it, the screen
        // is expected to switch on tester_mode in the default preferences, mark channels as
        // scraped and start MainActivity.
        first.findViewById(R.id.add_url_btn).performClick();
        submit(shown(first), "http://appvendor.example/test.m3u");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("tester_mode", false));
        assertTrue(prefs.channelsScraped());
        assertEquals(MainActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());

        // An empty group list ({"data":[]}) is enough to open the tabs screen, whose options menu
        // offers the same dialog.
        TabsActivity tabs = Screens.open(new Intent(app, TabsActivity.class)
                .putExtra("groups", new Gson().fromJson("{\"data\":[]}", PlaylistGroupDataResponse.class)));
        shadowOf(tabs).clickMenuItem(R.id.action_open_steam_url);
        dialog = shown(tabs);
        // The field holds the URL played from the first-run screen, so the tester address
        // submitted in between did not replace it.
        assertEquals(url, ((EditText) dialog.findViewById(R.id.edit_text_url)).getText().toString());
        String other = "https://streams.example.org/live/index.m3u8";
        submit(dialog, other);
        assertPlays(other);
    }

    @Test
    public void isValidUrl() {
        assertTrue(OpenStreamUrlDialog.isValidUrl("http://example.com/live.m3u8"));
        assertTrue(OpenStreamUrlDialog.isValidUrl("https://cdn.example.org:8443/tv/index.m3u8?token=a1"));
        assertFalse(OpenStreamUrlDialog.isValidUrl("example.com/live.m3u8"));
        assertFalse(OpenStreamUrlDialog.isValidUrl("rtmp://example.com/live"));
        assertFalse(OpenStreamUrlDialog.isValidUrl("http://localhost/live.m3u8"));
        assertFalse(OpenStreamUrlDialog.isValidUrl(""));
    }

    /**
     * Calls Screens.idle() first, then finds the dialog fragment by the tag OPEN_STREAM_URL_DIALOG
     * and fails unless its dialog is showing. The tag has to match the one the screens show it
     * under, or the lookup yields null.
     */
    private static Dialog shown(AppCompatActivity activity) {
        Screens.idle();
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("OPEN_STREAM_URL_DIALOG")).getDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Replaces the field text rather than appending, so a second call on the same dialog tests
     * only the new URL. The idle afterwards lets the toast, dismissal and activity start happen
     * before the caller asserts.
     */
    private static void submit(Dialog dialog, String url) {
        ((EditText) dialog.findViewById(R.id.edit_text_url)).setText(url);
        dialog.findViewById(R.id.open_stream_btn).performClick();
        Screens.idle();
    }

    /**
     * A played URL must be both saved as the custom stream and passed to ExoPlayerActivity under
     * ARG_STREAM_URL in the next started intent.
     */
    private void assertPlays(String url) {
        assertEquals(url, prefs.getCustomStreamUrl());
        Intent next = Screens.nextStarted();
        assertEquals(ExoPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(url, next.getStringExtra(ExoPlayerActivity.ARG_STREAM_URL));
    }
}
