/*
 * Checks that start-up posts the user once to the backend's tracking endpoint and keeps the token
 * and bot flag it gets back. It also checks that the token is appended to every backend call made
 * during a later launch. The request count is recorded before launching, so only calls from that
 * launch are examined.
 */
package com.prilenex.worldtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.prilenex.worldtv.stub.BackendStub;
import com.prilenex.worldtv.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowWebSettings;

import java.util.ArrayList;
import java.util.List;

/** App posts the user once per start and keeps the token and bot flag it gets back. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UserTrackingTest {
    @Test
    public void startPostsUserOnceAndLaterBackendCallsCarryTheToken() throws Exception {
        BackendStub backend = Screens.backend();
        Screens.reset();
        // A headless browser user agent is set first; the test then expects the stored bot flag to
        // become true.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (X11; Linux x86_64) HeadlessChrome/120.0");
        PreferenceUtil prefs = PreferenceUtil.getInstance(RuntimeEnvironment.getApplication());
        String uuid = prefs.getUserID();
        // Polls until the bot flag from the tracking answer has been written to preferences.
        assertTrue(Screens.waitFor(prefs::isBot));
        String token = prefs.getAppManagementToken();
        // The token must not be the literal text "null".
        assertNotEquals("null", token);

        // mark is the index of the first request made by the launch below; everything before it
        // came from the earlier start.
        int mark = backend.requests().size();
        Screens.launch();
        Screens.nextStarted();
        List<String> calls = new ArrayList<>(backend.requests().subList(mark, backend.requests().size()));
        assertTrue(calls.toString(), calls.stream().anyMatch(r -> r.startsWith("GET /iptvsources?")));
        for (String call : calls) {
            assertTrue(call, call.contains("token=" + token));
        }
        // Exactly one tracking post contains this user's id, so the user was posted once and not
        // again by the launch.
        assertEquals(1, backend.trackingPosts().stream().filter(p -> p.contains(uuid)).count());
    }
}
