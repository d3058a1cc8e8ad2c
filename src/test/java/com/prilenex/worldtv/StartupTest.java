/*
 * Checks how the launcher activity routes at start-up, depending on whether channels were scraped
 * and whether the backend answers. Each test resets through Screens and launches. It then reads
 * the next started intent to check the target class and the extras "country_code",
 * "add_channels_data" and "groups". Tests that stop the backend restart it in a finally block, so
 * a failed assertion does not leave it down for later tests.
 */
package com.prilenex.worldtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.prilenex.worldtv.activities.InitialStationsActivity;
import com.prilenex.worldtv.activities.TabsActivity;
import com.prilenex.worldtv.server.models.AppConfigData;
import com.prilenex.worldtv.server.models.PlaylistGroupData;
import com.prilenex.worldtv.server.models.PlaylistGroupDataResponse;
import com.prilenex.worldtv.stub.BackendStub;
import com.prilenex.worldtv.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** MainActivity's start-up routing. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * Shared backend from Screens; its base URL is what the expected start URL is built from.
     */
    private BackendStub backend;
    private PreferenceUtil prefs;

    @Before
    public void setUp() throws Exception {
        backend = Screens.backend();
        Screens.reset();
        prefs = PreferenceUtil.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void firstRunStoresBackendCountryAndOpensFirstRunScreenWithConfig() throws Exception {
        Locale locale = Locale.getDefault();
        // The device locale is set to Brazil, so an expected "US" can only come from the backend
        // and not from the locale. The previous locale is restored in finally.
        Locale.setDefault(new Locale("pt", "BR"));
        try {
            Screens.launch();
            Intent next = Screens.nextStarted();
            assertEquals(InitialStationsActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("US", next.getStringExtra("country_code"));
            assertEquals("US", prefs.getCountryCode());
            AppConfigData config = (AppConfigData) next.getSerializableExtra("add_channels_data");
            assertTrue(config.addChannels());
            // The start URL in the config is the backend's base URL followed by "/pages/start".
            assertEquals(backend.baseUrl() + "/pages/start", config.getStartUrl());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void firstRunWithBackendDownOpensFirstRunScreenWithEmptyConfig() throws Exception {
        Screens.stopBackend();
        try {
            Screens.launch();
            Intent next = Screens.nextStarted();
            assertEquals(InitialStationsActivity.class.getName(), next.getComponent().getClassName());
            // With the backend down, the country code falls back to the device locale's country
            // and nothing is stored in preferences. The config comes back empty: addChannels is
            // false and the start URL is "".
            assertEquals(Locale.getDefault().getCountry(), next.getStringExtra("country_code"));
            assertEquals("", prefs.getCountryCode());
            AppConfigData config = (AppConfigData) next.getSerializableExtra("add_channels_data");
            assertFalse(config.addChannels());
            assertEquals("", config.getStartUrl());
            // Opening the first-run screen with the empty config checks that it can start from
            // that state.
            Screens.open(next);
        } finally {
            Screens.restartBackend();
        }
    }

    @Test
    public void laterRunShowsErrorViewWhenBackendDownAndRetryOpensPlaylists() throws Exception {
        prefs.setChannelsScraped(true);
        // main is assigned only once inside the try, so the lambda can capture it. It is still
        // used after the finally block for the retry click.
        Activity main;
        Screens.stopBackend();
        try {
            main = Screens.launch();
            assertTrue(Screens.waitFor(() -> main.findViewById(R.id.error_loading).getVisibility() == View.VISIBLE));
            assertEquals(View.GONE, main.findViewById(R.id.loading_ll).getVisibility());
        } finally {
            // Restarted before the retry click, so the retry's load succeeds and leads on to
            // TabsActivity.
            Screens.restartBackend();
        }
        main.findViewById(R.id.btn_load).performClick();
        Intent next = Screens.nextStarted();
        assertEquals(TabsActivity.class.getName(), next.getComponent().getClassName());
        List<String> groups = new ArrayList<>();
        // Each group is written as name:playlist count, for example "Countries:4". One assertion
        // then checks both the group order and the group sizes.
        for (PlaylistGroupData g : ((PlaylistGroupDataResponse) next.getSerializableExtra("groups")).getData()) {
            groups.add(g.getName() + ":" + g.getPlaylists().size());
        }
        assertEquals(List.of("Countries:4", "Categories:3", "Languages:2"), groups);
        // After handing off to TabsActivity, the main activity finishes itself.
        assertTrue(main.isFinishing());
    }
}
