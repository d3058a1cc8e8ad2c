/*
 * Tests the channel search screen. A WebView loads the configured start page, the config's script
 * is run after a page finishes, and a page the config lists as having streams opens a scan dialog
 * that counts channels and offers to save or go back. One test walks from the first-run screen
 * through a rotation to saving and on to the playlists, another checks a site with no streams, and
 * a third checks AppConfigData's rules directly. scanDialog polls the fragment manager because the
 * dialog appears and finishes its count asynchronously.
 */
package com.prilenex.worldtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.prilenex.worldtv.activities.MainActivity;
import com.prilenex.worldtv.activities.SearchChannelsActivity;
import com.prilenex.worldtv.activities.TabsActivity;
import com.prilenex.worldtv.server.models.AppConfigData;
import com.prilenex.worldtv.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/** The channel search, its scan dialog, and the config rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class SearchChannelsTest {
    @Before
    public void setUp() throws Exception {
        Screens.backend();
        Screens.reset();
    }

    @Test
    public void searchFromFirstRunScansAStreamSiteAndSaveLeadsToPlaylists() throws Exception {
        // The first-run search button starts SearchChannelsActivity with the app config as a
        // serializable extra. Its script must be non-empty for the script check below to prove
        // anything.
        AppCompatActivity first = FirstRunScreensTest.firstRunScreen();
        first.findViewById(R.id.search_channels_btn).performClick();
        Intent next = Screens.nextStarted();
        assertEquals(SearchChannelsActivity.class.getName(), next.getComponent().getClassName());
        String js = ((AppConfigData) next.getSerializableExtra("app_config")).getJs();
        assertFalse(js.isEmpty());

        ActivityController<SearchChannelsActivity> screen = Robolectric.buildActivity(SearchChannelsActivity.class, next).setup();
        SearchChannelsActivity search = screen.get();
        WebView web = search.findViewById(R.id.web_view);
        String base = Screens.backend().baseUrl();
        // The first load is the configured start page on the backend. The WebViewClient is then
        // called by hand to simulate finished pages.
        assertEquals(base + "/pages/start", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Finishing the start page runs the config's script but opens no scan dialog.
        client.onPageFinished(web, base + "/pages/start");
        Screens.idle();
        assertEquals(js, shadowOf(web).getLastEvaluatedJavascript());
        assertNull(search.getSupportFragmentManager().findFragmentByTag("ScanStreamsDialog"));

        // Finishing this page starts the scan, and the screen is recreated while the count runs.
        client.onPageFinished(web, base + "/pages/music-streams");
        // Turned while it counts: the recreated dialog saves through the recreated screen.
        screen.recreate();
        search = screen.get();
        // The recreated dialog shows the count and enables save. Saving marks the channels as
        // scraped and finishes the screen.
        Dialog scan = scanDialog(search);
        assertEquals("25 channels found", ((TextView) scan.findViewById(R.id.searching_info)).getText().toString());
        scan.findViewById(R.id.save_channels).performClick();
        assertTrue(PreferenceUtil.getInstance(search).channelsScraped());
        assertTrue(search.isFinishing());

        // With the channels scraped, MainActivity goes straight on to TabsActivity.
        Intent main = Screens.nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Screens.open(main);
        assertEquals(TabsActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
    }

    @Test
    public void siteWithNoStreamsOnlyOffersGoingBack() throws Exception {
        String base = Screens.backend().baseUrl();
        // A hand-built config with a start page on the backend, an empty script, the flag on, and
        // one site keyed by host and path with a count of 0.
        AppConfigData config = new AppConfigData(base + "/pages/start", "", true,
                Map.of(Screens.backend().host() + "/pages/empty-list", new AppConfigData.WebsiteWithStreamsData(0)));
        SearchChannelsActivity search = Screens.open(new Intent(RuntimeEnvironment.getApplication(), SearchChannelsActivity.class)
                .putExtra("app_config", config));
        WebView web = search.findViewById(R.id.web_view);
        shadowOf(web).getWebViewClient().onPageFinished(web, base + "/pages/empty-list");

        Dialog scan = scanDialog(search);
        TextView goBack = scan.findViewById(R.id.save_channels);
        // With zero channels the button reads Go back. Clicking it only dismisses the dialog:
        // nothing is saved, the screen stays open and no activity starts.
        assertEquals("Go back", goBack.getText().toString());
        assertEquals("0 channels found", ((TextView) scan.findViewById(R.id.searching_info)).getText().toString());
        goBack.performClick();
        Screens.idle();
        assertFalse(scan.isShowing());
        assertFalse(PreferenceUtil.getInstance(search).channelsScraped());
        assertFalse(search.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void addChannelsNeedsFlagAndStartUrlAndSitesMatchByUrlPart() {
        Map<String, AppConfigData.WebsiteWithStreamsData> sites = Map.of("example.org/iptv", new AppConfigData.WebsiteWithStreamsData(7));
        // addChannels needs both the flag and a non-empty start URL; an empty or null URL gives
        // false even with the flag on.
        assertTrue(new AppConfigData("https://example.org", "", true, sites).addChannels());
        assertFalse(new AppConfigData("https://example.org", "", false, sites).addChannels());
        assertFalse(new AppConfigData("", "", true, sites).addChannels());
        assertFalse(new AppConfigData(null, "", true, sites).addChannels());

        AppConfigData config = new AppConfigData("https://example.org", "", true, sites);
        // A key of host and path finds the page despite the www prefix, the deeper path and the
        // query string, while another path on the same host gives null.
        assertEquals(7, config.getWebsiteWithStreamData("https://www.example.org/iptv/list?page=2").getChannelsCount());
        assertNull(config.getWebsiteWithStreamData("https://example.org/other"));
    }

    /** The scan dialog once its count is done and its button enabled. */
    private static Dialog scanDialog(AppCompatActivity activity) {
        // The one-element array lets the lambda pass the found dialog out. The fragment can exist
        // before its dialog does, hence the null check, and an enabled save button shows the count
        // is done.
        Dialog[] dialog = new Dialog[1];
        assertTrue(Screens.waitFor(() -> {
            DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ScanStreamsDialog");
            dialog[0] = f == null ? null : f.getDialog();
            return dialog[0] != null && dialog[0].findViewById(R.id.save_channels).isEnabled();
        }));
        return dialog[0];
    }
}
