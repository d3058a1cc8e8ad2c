/*
 * Checks two things about WorldTVApiClient. First, the query parameters it adds to requests, read
 * back from the backend's request log. Second, how getPlaylistGroups combines a groups list with
 * one request per group into a single posted value. Setup waits until an app management token is
 * stored, because that token is one of the expected parameters. The groups test routes plain-http
 * traffic to its own loopback server through the default ProxySelector, so it can change the
 * groups answer and make one group fail; it restores the previous selector afterwards.
 */
package com.prilenex.worldtv.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.prilenex.worldtv.Screens;
import com.prilenex.worldtv.UserTrackingTest;
import com.prilenex.worldtv.livedata.StateData;
import com.prilenex.worldtv.livedata.StateLiveData;
import com.prilenex.worldtv.server.models.CountryResponse;
import com.prilenex.worldtv.server.models.PlaylistGroupData;
import com.prilenex.worldtv.server.models.PlaylistGroupDataResponse;
import com.prilenex.worldtv.stub.BackendStub;
import com.prilenex.worldtv.util.PreferenceUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** WorldTVApiClient's request URLs and its playlist-groups aggregation. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WorldTVApiClientTest {
    private BackendStub backend;
    private Context app;

    @Before
    public void setUp() throws Exception {
        backend = Screens.backend();
        Screens.reset();
        app = RuntimeEnvironment.getApplication();
        // The stored token reads as the string "null" until one is set. Waiting here keeps that
        // value out of the expected parameters.
        assertTrue(Screens.waitFor(() -> !PreferenceUtil.getInstance(app).getAppManagementToken().equals("null")));
    }

    @Test
    public void urlsGoToTheSetBackendWithTheSharedQueryParameters() {
        PreferenceUtil prefs = PreferenceUtil.getInstance(app);
        // The package id, version code and version name are fixed values. Language and country
        // come from the default Locale until a country code is saved in preferences. After that
        // the saved code is sent (FR here), whatever country the path names (DE, GB).
        Map<String, String> expected = new HashMap<>(Map.of("lang", Locale.getDefault().getLanguage(),
                "country", Locale.getDefault().getCountry(), "package_id", "com.example.liveplayer",
                "vc", "36", "vn", "1.21.2", "token", prefs.getAppManagementToken()));
        assertEquals(expected, query(countryRequest("DE")));
        prefs.setCountryCode("FR");
        expected.put("country", "FR");
        assertEquals(expected, query(countryRequest("GB")));
    }

    @Test
    public void playlistGroupsPostSuccessOnceEveryGroupAnswered() throws Exception {
        // A one-element array lets the handler lambda see the body the test swaps in later.
        String[] groups = {"{\"data\":[]}"};
        // Port 0 lets the system choose a free port. The handler answers the groups list from
        // groups[0] and one playlist for group a. Every other path gets 500 with no body, so group
        // b fails.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String body = path.equals("/playlists/groups") ? groups[0]
                    : path.equals("/playlists/group/a") ? "{\"data\":[{\"id\":1,\"name\":\"One\"}]}" : "";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer the response has no body.
            ex.sendResponseHeaders(body.isEmpty() ? 500 : 200, body.isEmpty() ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        // The backend host is fixed per JVM, so this server answers for it as the HTTP proxy of this test.
        ProxySelector proxies = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only http URIs go to the test server. A proxy receives the full URL, and the
                // handler uses only its path, so the backend host does not matter.
                return List.of("http".equals(uri.getScheme()) ? new Proxy(Proxy.Type.HTTP, server.getAddress()) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            // With no groups, a single SUCCESS value still arrives, holding an empty list.
            assertEquals(List.of(), playlistGroups());
            groups[0] = "{\"data\":[{\"slug\":\"a\",\"name\":\"A\",\"playlist_link\":\"/playlists/group/a\"},"
                    + "{\"slug\":\"b\",\"name\":\"B\",\"playlist_link\":\"/playlists/group/b\"}]}";
            // Group b's 500 leaves it with no playlists instead of failing the whole result, and
            // groups keep the order of the groups list.
            assertEquals(List.of("A:[One]", "B:[]"), playlistGroups());
        } finally {
            ProxySelector.setDefault(proxies);
            server.stop(0);
        }
    }

    /** The groups with their playlists' names, from the one value the request posts. */
    private List<String> playlistGroups() {
        List<StateData<PlaylistGroupDataResponse>> posted = new ArrayList<>();
        // Waits for the first value, then idles and requires exactly one value, so a SUCCESS
        // posted once every group answered must not be followed by another post.
        WorldTVApiClient.getPlaylistGroups(app).observe(new Owner(), posted::add);
        assertTrue(Screens.waitFor(() -> !posted.isEmpty()));
        Screens.idle();
        assertEquals(1, posted.size());
        assertEquals(StateData.DataStatus.SUCCESS, posted.get(0).getStatus());
        List<String> groups = new ArrayList<>();
        for (PlaylistGroupData group : posted.get(0).getData().getData()) {
            List<String> names = new ArrayList<>();
            group.getPlaylists().forEach(p -> names.add(p.getName()));
            groups.add(group.getName() + ":" + names);
        }
        return groups;
    }

    private String countryRequest(String code) {
        StateLiveData<CountryResponse> data = WorldTVApiClient.getCountryData(app, code);
        assertTrue(Screens.waitFor(() -> data.getValue() != null));
        assertEquals(StateData.DataStatus.SUCCESS, data.getValue().getStatus());
        // Takes the last logged GET for this code, since the log keeps every request in arrival
        // order and may hold earlier ones for the same country.
        return backend.requests().stream().filter(r -> r.startsWith("GET /country/" + code + "?")).reduce((a, b) -> b).get();
    }

    /**
     * Splits the query on & and each pair on its first =, URL-decoding the values so they compare
     * with the plain expected strings.
     */
    private static Map<String, String> query(String request) {
        Map<String, String> params = new HashMap<>();
        for (String pair : request.substring(request.indexOf('?') + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return params;
    }

    /**
     * Moved to RESUMED in its constructor so LiveData treats the observer as active and delivers
     * values to it. It never moves on, so the observer stays registered.
     */
    private static class Owner implements LifecycleOwner {
        private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);

        Owner() {
            lifecycle.setCurrentState(Lifecycle.State.RESUMED);
        }

        @NonNull
        @Override
        public Lifecycle getLifecycle() {
            return lifecycle;
        }
    }
}
