/*
 * Calls RequestUtils' two asynchronous helpers against the backend server and turns each callback
 * into a plain value. A CompletableFuture is completed with the data on success or with the
 * exception on failure, and the test waits up to 15 seconds for it. Results are told apart by
 * type, so a returned Exception means the failure callback ran rather than that anything was
 * thrown.
 */
package com.prilenex.worldtv.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prilenex.worldtv.Screens;
import com.prilenex.worldtv.server.models.AppConfigData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/** RequestUtils against paths of the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RequestUtilsTest {
    private String base;

    @Before
    public void setUp() throws Exception {
        base = Screens.backend().baseUrl();
    }

    @Test
    public void getRequestParsesDataOrFails() throws Exception {
        Object missing = get(base + "/nothing-here", true);
        // An unknown path answers 404, which must reach failure with the code in the exception's
        // message.
        assertTrue(String.valueOf(missing), missing instanceof Exception && ((Exception) missing).getMessage().contains("404"));
        // The start page is HTML, so reading it as AppConfigData fails.
        assertTrue(get(base + "/pages/start", false) instanceof Exception);
        AppConfigData config = (AppConfigData) get(base + "/iptvsources", true);
        assertEquals(base + "/pages/start", config.getStartUrl());
        assertTrue(config.addChannels());
        // Without unwrapping, the top-level object is read as AppConfigData itself. start_url sits
        // under "data" there, so it comes back null.
        assertNull(((AppConfigData) get(base + "/iptvsources", false)).getStartUrl());
    }

    @Test
    public void checkResponseCode() throws Exception {
        // A media file that exists yields true and a missing one yields false, so the status code
        // decides the result.
        assertEquals(true, check(base + "/media/tone.wav"));
        assertEquals(false, check(base + "/media/missing.wav"));
        // Nothing listens on port 1 of loopback, so the connection error arrives as an exception
        // rather than as false.
        assertTrue(check("http://127.0.0.1:1/") instanceof Exception);
    }

    private static Object get(String url, boolean unwrapData) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        RequestUtils.makeGetRequest(new OkHttpClient(), url, AppConfigData.class, listener(result), unwrapData);
        return result.get(15, TimeUnit.SECONDS);
    }

    private static Object check(String url) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        RequestUtils.checkResponseCode(url, 5, listener(result));
        return result.get(15, TimeUnit.SECONDS);
    }

    private static <T> RequestUtils.OnResultListener<T> listener(CompletableFuture<Object> result) {
        return new RequestUtils.OnResultListener<T>() {
            @Override
            public void success(T data) {
                result.complete(data);
            }

            @Override
            public void failure(Exception ex) {
                result.complete(ex);
            }
        };
    }
}
