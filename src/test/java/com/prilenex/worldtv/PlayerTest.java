package com.prilenex.worldtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.prilenex.worldtv.activities.ChannelsActivity;
import com.prilenex.worldtv.activities.ExoPlayerActivity;
import com.prilenex.worldtv.adapter.ChannelsAdapter;
import com.prilenex.worldtv.billing.ProVersionDialog;
import com.prilenex.worldtv.dialogs.ErrorPlayingStreamDialog;
import com.prilenex.worldtv.server.models.ChannelsData;
import com.prilenex.worldtv.stub.BackendStub;
import com.prilenex.worldtv.util.AppTargetUtil;
import com.prilenex.worldtv.util.FirebaseRemoteConfigUtil;
import com.prilenex.worldtv.util.PreferenceUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private BackendStub backend;
    private int formerReports;

    @Before
    public void setUp() throws Exception {
        backend = Screens.backend();
        Screens.reset();
        formerReports = backend.reports().size();
    }

    /** A channel of a list is checked, played and reported once; a stream that 404s shows the error dialog. */
    @Test
    public void playsAChannelAndReportsOnceAndShowsTheErrorOfABrokenStream() throws Exception {
        ChannelsActivity list = Screens.open(ChannelsTest.channelsIntent(ChannelsTest.playlist("United States", "/playlists/1/channels")));
        assertTrue(Screens.waitFor(() -> ChannelsTest.names(list).size() == 4));
        PreferenceUtil prefs = PreferenceUtil.getInstance(RuntimeEnvironment.getApplication());

        // The tone is decoded at once here: the player's events are taken one at a time to catch it playing.
        ActivityController<ExoPlayerActivity> playing = play(list, 0, "Liberty News HD").create();
        ExoPlayerActivity player = playing.get();
        assertNull("the player fills the screen: no app bar", player.getSupportActionBar());
        ImageView playPause = player.findViewById(R.id.play_pause);
        assertTrue(playUntil(() -> icon(playPause) == R.drawable.ic_pause));
        playPause.performClick();
        assertEquals(R.drawable.ic_play, icon(playPause));
        playPause.performClick();
        assertEquals(R.drawable.ic_pause, icon(playPause));
        playing.start().resume().visible();
        assertTrue(Screens.waitFor(() -> reports(1).size() == 1));
        JSONObject report = reports(1).get(0);
        assertTrue(report.getBoolean("success"));
        assertFalse(report.getBoolean("ad_displayed"));

        ImageView favorite = player.findViewById(R.id.favorite);
        favorite.performClick();
        assertEquals(R.drawable.ic_favorite, icon(favorite));
        assertTrue(Screens.waitFor(() -> prefs.getFavoriteChannels().contains(1)));
        favorite.performClick();
        assertEquals(R.drawable.ic_favorite_border, icon(favorite));
        assertTrue(Screens.waitFor(() -> prefs.getFavoriteChannels().isEmpty()));

        // A touch shows the overlay buttons again; they hide after their timeout.
        View overlay = player.findViewById(R.id.top_right_buttons);
        player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.VISIBLE, playPause.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(View.GONE, playPause.getVisibility());

        // Back on the player after leaving it: the stopped stream is loaded again; leaving for good releases it.
        Player exo = ((StyledPlayerView) player.findViewById(R.id.player_view)).getPlayer();
        int loads = Collections.frequency(backend.requests(), "GET /media/tone.wav");
        playing.pause().stop();
        assertEquals(Player.STATE_IDLE, exo.getPlaybackState());
        playing.restart().resume();
        assertTrue(Screens.waitFor(() -> Collections.frequency(backend.requests(), "GET /media/tone.wav") > loads));
        assertTrue(exo.getPlaybackState() != Player.STATE_IDLE);
        Thread playback = ((ExoPlayer) exo).getPlaybackLooper().getThread();
        playing.pause().stop().destroy();
        playback.join(5000);
        assertFalse(playback.isAlive());

        // Coast Weather's stream answers 404: the check lets it through, the player fails.
        ActivityController<ExoPlayerActivity> failing = play(list, 1, "Coast Weather").setup();
        assertTrue(playUntil(() -> failing.get().getSupportFragmentManager().findFragmentByTag("ERROR_PLAYING_STREAM") != null));
        assertTrue(Screens.waitFor(() -> reports(2).size() == 1));
        assertFalse(reports(2).get(0).getBoolean("success"));
        assertFalse(prefs.streamSuccessfullyPlayed());
        // Turned while the error shows: the dialog comes back without its listener, and going back only closes it.
        failing.recreate();
        DialogFragment restored = (DialogFragment) failing.get().getSupportFragmentManager().getFragments().get(0);
        assertTrue(restored instanceof ErrorPlayingStreamDialog);
        restored.getDialog().findViewById(R.id.go_back_btn).performClick();
        Screens.idle();
        assertFalse(restored.isAdded());
        assertFalse(failing.get().isFinishing());
        // The recreated player fails again; its own dialog leaves the screen.
        assertTrue(playUntil(() -> failing.get().getSupportFragmentManager().findFragmentByTag("ERROR_PLAYING_STREAM") != null));
        ((DialogFragment) failing.get().getSupportFragmentManager().findFragmentByTag("ERROR_PLAYING_STREAM"))
                .getDialog().findViewById(R.id.go_back_btn).performClick();
        assertTrue(failing.get().isFinishing());
        failing.pause().stop();
        // Long after it, still one report of the first channel: playing again after the pause sent none.
        assertEquals(1, reports(1).size());
    }

    /**
     * Restricted channels: with the remote flag on, Pro is offered five seconds after playback starts, once
     * however often it was paused and resumed meanwhile, and not at all once the player was left. The screen can be
     * recreated with its offers open.
     */
    @Test
    public void restrictedChannelOffersProOnceWhileOnScreen() throws Exception {
        FirebaseRemoteConfigUtil config = RulesTest.freshConfig();
        assertTrue(Screens.waitFor(() -> config.configLoaded().getValue() != null));
        Map<String, Object> defaults = new HashMap<>(AppTargetUtil.getFirebaseDefaultConfig());
        defaults.put(FirebaseRemoteConfigUtil.CONFIG_SUBSCRIBE_FOR_P_CATEGORY, true);
        defaults.put(FirebaseRemoteConfigUtil.CONFIG_REWARDED_AD_ON, true);
        try {
            RulesTest.setDefaults(defaults);
            ChannelsActivity list = Screens.open(ChannelsTest.channelsIntent(ChannelsTest.playlist("Adult", "/playlists/7/channels")));
            assertTrue(Screens.waitFor(() -> ChannelsTest.names(list).size() == 2));

            // Left within the five seconds: no offer is shown after the screen saved its state.
            ActivityController<ExoPlayerActivity> left = play(list, 0, "Late Night One").create();
            assertTrue(playUntil(() -> icon(left.get().findViewById(R.id.play_pause)) == R.drawable.ic_pause));
            left.start().resume().pause().stop();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertEquals(0, proOffers(left.get()));

            // Paused and resumed before the offer: still one offer.
            ActivityController<ExoPlayerActivity> watched = play(list, 0, "Late Night One").create();
            ImageView playPause = watched.get().findViewById(R.id.play_pause);
            assertTrue(playUntil(() -> icon(playPause) == R.drawable.ic_pause));
            playPause.performClick();
            playPause.performClick();
            assertEquals(R.drawable.ic_pause, icon(playPause));
            watched.start().resume().visible();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertEquals(1, proOffers(watched.get()));

            // Recreated with the offers open: the fullscreen one comes back, the Pro one closes (its product is gone).
            watched.get().findViewById(R.id.fullscreen_btn).performClick();
            Screens.idle();
            assertNotNull(watched.get().getSupportFragmentManager().findFragmentByTag("FULLSCREEN_PLAYER"));
            watched.recreate();
            Screens.idle();
            assertNotNull(watched.get().getSupportFragmentManager().findFragmentByTag("FULLSCREEN_PLAYER"));
            assertEquals(0, proOffers(watched.get()));
            watched.pause().stop().destroy();
        } finally {
            RulesTest.setDefaults(AppTargetUtil.getFirebaseDefaultConfig());
        }
    }

    private static long proOffers(ExoPlayerActivity player) {
        return player.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ProVersionDialog).count();
    }

    /** Taps the channel row; the stream URL is checked before the player starts without an ad. */
    private ActivityController<ExoPlayerActivity> play(ChannelsActivity list, int position, String name) {
        RecyclerView rows = list.findViewById(R.id.rv);
        assertTrue(Screens.waitFor(() -> rows.findViewHolderForAdapterPosition(position) != null));
        assertEquals(name, ChannelsTest.names(list).get(position));
        String url = ((ChannelsAdapter) rows.getAdapter()).getItem(position).getStreamUrl();
        String check = "GET " + url.substring(url.indexOf('/', "http://".length()));
        int formerChecks = Collections.frequency(backend.requests(), check);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = Screens.nextStarted();
        assertEquals(ExoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(formerChecks + 1, Collections.frequency(backend.requests(), check));
        assertEquals(name, ((ChannelsData) intent.getSerializableExtra(ExoPlayerActivity.INTENT_KEY_CHANNEL_DATA)).getName());
        assertFalse(intent.getBooleanExtra(ExoPlayerActivity.ARG_AD_DISPLAYED, true));
        return Robolectric.buildActivity(ExoPlayerActivity.class, intent);
    }

    private List<JSONObject> reports(int channelId) {
        List<JSONObject> found = new ArrayList<>();
        for (String body : backend.reports().subList(formerReports, backend.reports().size())) {
            try {
                JSONObject report = new JSONObject(body);
                if (report.getInt("channel_id") == channelId) found.add(report);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return found;
    }

    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Runs the main looper's tasks one at a time, letting the clock run while none is due, until the condition holds. */
    private static boolean playUntil(BooleanSupplier condition) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            if (!main.isIdle()) {
                main.runOneTask();
            } else {
                ShadowSystemClock.advanceBy(Duration.ofMillis(5));
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        return true;
    }
}
