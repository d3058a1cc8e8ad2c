/*
 * Plays one live stream in a landscape, full-screen ExoPlayer view. The stream comes from either a
 * serialized channel or a raw URL in the launching intent. onCreate wires the controls, builds the
 * player and adds a listener whose playing and error callbacks report the channel's outcome to the
 * server; the shared reportSend flag sends at most one report per activity, and noReport turns
 * reporting off. The lifecycle methods stop the player in onStop, prepare it again in onStart and
 * release it in onDestroy. Banner ads, a buy-pro prompt for nsfw channels and the rewarded-ad
 * route to a one-hour temporary pro state all wait on remote config. Picture-in-picture goes
 * through PipModeHelper, and leaving it changes how back navigation ends the activity.
 */
package com.prilenex.worldtv.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.safedk.android.utils.Logger;
import com.prilenex.worldtv.R;
import com.prilenex.worldtv.ads.RewardedAdLoader;
import com.prilenex.worldtv.ads.banner.MultiBanner;
import com.prilenex.worldtv.billing.ProVersionDialog;
import com.prilenex.worldtv.dialogs.ErrorPlayingStreamDialog;
import com.prilenex.worldtv.dialogs.FullscreenAdDialog;
import com.prilenex.worldtv.server.FavoriteChannelsHelper;
import com.prilenex.worldtv.server.RequestUtils;
import com.prilenex.worldtv.server.WorldTVApiClient;
import com.prilenex.worldtv.server.models.ChannelsData;
import com.prilenex.worldtv.util.AppTargetUtil;
import com.prilenex.worldtv.util.FirebaseRemoteConfigUtil;
import com.prilenex.worldtv.util.PreferenceUtil;
import com.prilenex.worldtv.util.Util;
import com.prilenex.worldtv.views.HideViewTimeout;

import okhttp3.Response;

/**
 * Player screen whose controls hide on a timer and reappear on each touch outside
 * picture-in-picture.
 */
public class ExoPlayerActivity extends AppCompatActivity {

    private static final String TAG = "ExoPlayerActivityLogs";

    /**
     * Intent extras read in onCreate; when ARG_STREAM_URL is present, it overrides the channel's
     * stream URL.
     */
    public static final String INTENT_KEY_CHANNEL_DATA = "channel";
    public static final String ARG_STREAM_URL = "playlist_url";
    public static final String ARG_AD_DISPLAYED = "ad_displayed";

    /**
     * Hide delay used after touches and on leaving PiP; onCreate schedules the first hide at a
     * longer 5000 ms.
     */
    private static final int HIDE_BUTTON_TIMEOUT_MS = 2500;

    StyledPlayerView playerView;
    ExoPlayer player;

    ImageButton closeStreamBtn, favoriteButton, fullscreenBtn;
    ImageButton pipBtn;

    ImageView playPauseBtn;
    LinearLayout topRightButton;

    /**
     * Set when the activity leaves picture-in-picture; onBackPressed then starts a list activity
     * before finishing, on releases below Android 12.
     */
    boolean mBackstackLost = false;

    MultiBanner multiBanner;

    /**
     * Shared by reportPlaySuccess and the error path, so only the first outcome, success or error,
     * reaches the server.
     */
    boolean reportSend = false;
    boolean isFavorite = false;

    HideViewTimeout playPauseHideView;
    HideViewTimeout topRightButtonsHideView;
    /**
     * True for raw-URL playback, where there is no real channel to report on; both report paths
     * check it.
     */
    boolean noReport;
    /**
     * Set by any playback error; from then on startPip shows a not-available toast instead of
     * entering PiP.
     */
    boolean pipDisabled = false;

    boolean askedFullscreenWithRewardedAd = false;

    /**
     * Main-thread handler that holds the delayed buy-pro prompt; onStop clears it and resets
     * buyProDialogPending together.
     */
    final Handler buyProHandler = new Handler(Looper.getMainLooper());
    boolean buyProDialogPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exo_player);

        topRightButton = findViewById(R.id.top_right_buttons);

        playerView = findViewById(R.id.player_view);

        closeStreamBtn = findViewById(R.id.close_stream);
        playPauseBtn = findViewById(R.id.play_pause);
        favoriteButton = findViewById(R.id.favorite);
        pipBtn = findViewById(R.id.pip_btn);
        fullscreenBtn = findViewById(R.id.fullscreen_btn);

        // The banner stays hidden until showBanner's remote-config check decides to reveal it.
        multiBanner = findViewById(R.id.multi_banner);
        if (multiBanner != null) {
            multiBanner.setVisibility(View.GONE);
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Keeps the screen awake during playback and hides the status bar for full-screen viewing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Bundle bundle = getIntent().getExtras();

        ChannelsData channelsData = (ChannelsData) bundle.getSerializable(INTENT_KEY_CHANNEL_DATA);
        boolean adDisplayed = bundle.getBoolean(ARG_AD_DISPLAYED, false);

        String streamUrl = bundle.getString(ARG_STREAM_URL);

        // A raw URL swaps in an empty ChannelsData, so the listeners below still get a non-null
        // channel object; reporting is disabled and the favorite button is hidden.
        if (streamUrl != null) {
            channelsData = new ChannelsData();
            noReport = true;
            favoriteButton.setVisibility(View.GONE);
        }

        // The two HideViewTimeout objects are driven together by showControls, one for the
        // top-right group and one for play/pause.
        topRightButtonsHideView = new HideViewTimeout(topRightButton, new Handler(Looper.getMainLooper()));

        closeStreamBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExoPlayerActivity.this.onBackPressed();
            }
        });

        playPauseHideView = new HideViewTimeout(playPauseBtn, new Handler(Looper.getMainLooper()));

        // Read once here; after this the favorite button flips the local flag and persists each
        // change itself.
        isFavorite = FavoriteChannelsHelper.getInstance(this).isFavorite(this, channelsData.getId());

        player = new ExoPlayer.Builder(this).build();

        Log.d(TAG, "onCreate: player: " + player);

        // The first hide uses 5000 ms; later touches and PiP exits use HIDE_BUTTON_TIMEOUT_MS.
        showControls(5000);
        playerView.setPlayer(player);

        favoriteButton.setImageDrawable(ContextCompat.getDrawable(this, isFavorite ? R.drawable.ic_favorite : R.drawable.ic_favorite_border));
        favoriteButton.setColorFilter(ContextCompat.getColor(this, android.R.color.white));

        // An effectively final copy, so the anonymous listeners can capture the channel after the
        // raw-URL reassignment above.
        ChannelsData finalChannelsData = channelsData;

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order matters: flip the flag, persist the new value, then redraw the icon from
                // the flag.
                isFavorite = !isFavorite;

                FavoriteChannelsHelper.getInstance(ExoPlayerActivity.this).setFavorite(ExoPlayerActivity.this, finalChannelsData.getId(), isFavorite);

                favoriteButton.setImageDrawable(ContextCompat.getDrawable(ExoPlayerActivity.this, isFavorite ? R.drawable.ic_favorite : R.drawable.ic_favorite_border));
                favoriteButton.setColorFilter(ContextCompat.getColor(ExoPlayerActivity.this, android.R.color.white));
            }
        });

        // The button has no icon until the first play/pause click or isPlaying change sets one.
        playPauseBtn.setImageDrawable(ContextCompat.getDrawable(this, android.R.color.transparent));

        playPauseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.play();
                }
                // This re-reads isPlaying after play(), which may still be false while the stream
                // buffers, so the icon can show play until onIsPlayingChanged corrects it.
                updatePlayPauseIcons(player.isPlaying());
            }
        });

        pipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPip();
            }
        });

        // The flag is optimistically true at launch; onPlayerError clears it, so it stays true
        // only if no error occurs.
        PreferenceUtil.getInstance(this).setStreamSuccessfullyPlayed(true);

        // Remote config sets the first visibility; the preference check further down can still
        // hide the button.
        fullscreenBtn.setVisibility(FirebaseRemoteConfigUtil.getInstance().rewardedAdOn() ? View.VISIBLE : View.GONE);

        player.addListener(new Player.Listener() {

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                Log.d(TAG, "onIsPlayingChanged: ");
                updatePlayPauseIcons(isPlaying);

                if (isPlaying) {
                    // report success only once playback has started
                    reportPlaySuccess(finalChannelsData, adDisplayed);

                    FirebaseRemoteConfigUtil.getInstance().configLoaded().observe(ExoPlayerActivity.this, new Observer<Boolean>() {
                        @Override
                        public void onChanged(Boolean aBoolean) {
                            // Each playback start adds its own observer, which answers once.
                            FirebaseRemoteConfigUtil.getInstance().configLoaded().removeObserver(this);
                            // All three must hold: nsfw channel, not a pro user, and the remote
                            // flag on. postBuyProDialog ignores the call while a prompt is already
                            // waiting.
                            if (finalChannelsData.isNsfw() && !PreferenceUtil.getInstance(ExoPlayerActivity.this).isProVersion() && FirebaseRemoteConfigUtil.getInstance().subscribeForPCategory()){
                                postBuyProDialog();
                            }
                        }
                    });

                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                Log.e(TAG, "onPlayerError: ", error);
                // Once a stream has failed, PiP is refused for the rest of this activity.
                pipDisabled = true;

                PreferenceUtil.getInstance(ExoPlayerActivity.this).setStreamSuccessfullyPlayed(false);

                ExoPlayerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An error after a success report, or a second error, sends nothing; the
                        // first error sends its code name with success set to false.
                        if (!reportSend && !noReport) {
                            reportSend = true;
                            WorldTVApiClient.reportChannel(ExoPlayerActivity.this, finalChannelsData, adDisplayed, error.getErrorCodeName(), false, new RequestUtils.OnServerResponseListener() {
                                @Override
                                public void success(Response response) {
                                }

                                @Override
                                public void failure(Exception e) {
                                }
                            });
                        }

                        // The error dialog appears on every error; its back button goes through
                        // onBackPressed, so the PiP back-stack handling applies there too.
                        ErrorPlayingStreamDialog.create(new ErrorPlayingStreamDialog.OnEventListener() {
                            @Override
                            public void onGoBackClicked() {
                                ExoPlayerActivity.this.onBackPressed();
                            }
                        }).show(ExoPlayerActivity.this);
                    }
                });
            }
        });

        MediaItem mediaItem;
        // The raw URL takes precedence over the channel's own stream URL.
        if (streamUrl != null) {
            mediaItem = MediaItem.fromUri(streamUrl);
        } else {
            mediaItem = MediaItem.fromUri(channelsData.getStreamUrl());
        }

        // A synchronous failure while setting up media is recorded to Crashlytics and closes the
        // screen; stream errors that happen later arrive in onPlayerError instead.
        try {
            player.setMediaItem(mediaItem);
            player.prepare();
            player.play();
        } catch (Exception e) {
            Log.e(TAG, "onCreate: ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            finish();
        }

        showBanner();

        // Pro users, and users for whom banners are not allowed, never see the rewarded fullscreen
        // button, whatever remote config says.
        if (!PreferenceUtil.getInstance(this).canShowBanner() || PreferenceUtil.getInstance(this).isProVersion()) {
            fullscreenBtn.setVisibility(View.GONE);
        }

        fullscreenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askedFullscreenWithRewardedAd = true;
                new FullscreenAdDialog(new FullscreenAdDialog.OnEventListener() {
                            @Override
                            public void onUnlockClicked() {
                                // The stream is paused before the ad shows, so the two don't play
                                // over each other.
                                player.pause();
                                showRewardedAdForFullscreen(finalChannelsData);
                            }

                            @Override
                            public void onCancel() {
                            }
                        })
                        .show(ExoPlayerActivity.this);
            }
        });
    }

    /**
     * Shows a rewarded ad, then relaunches the channel's player with the ad flag false, whether or
     * not the reward was earned.
     */
    private void showRewardedAdForFullscreen(ChannelsData channelsData) {
        RewardedAdLoader.getInstance().showRewardedAd(ExoPlayerActivity.this, new RewardedAdLoader.OnEventListener() {
            @Override
            public void onAdDismissed(boolean earnedReward) {
                Log.d(TAG, "onUserEarnedReward: ");
                if (earnedReward) {
                    Util.debugToast(ExoPlayerActivity.this, "reward earned");
                    // The temporary-pro call receives the time one hour from now: current millis +
                    // 1000 * 60 * 60 = + 3,600,000 ms.
                    PreferenceUtil.getInstance(ExoPlayerActivity.this).setIsTemporarilyPro(System.currentTimeMillis() + 1000 * 60 * 60);
                    // The local broadcast "pro_trial_change" with active=true tells in-process
                    // receivers that the trial has started.
                    Intent intent = new Intent("pro_trial_change");
                    intent.putExtra("active", true);
                    LocalBroadcastManager.getInstance(ExoPlayerActivity.this).sendBroadcast(intent);

                    // The ad button and banner are hidden at once here, without waiting for the
                    // relaunch.
                    fullscreenBtn.setVisibility(View.GONE);
                    multiBanner.setVisibility(View.GONE);
                }

                ActivityUtils.INSTANCE.startExoPlayerActivity(getApplicationContext(), channelsData, false);
            }
        });
    }

    /**
     * Starts the banner view, then waits for remote config; the banner is revealed only if
     * preferences allow banners and the player-banner flag is on. onCreate, onStart and the PiP
     * exit each call this.
     */
    public void showBanner() {
        Log.d(TAG, "showBanner: ");
        if (multiBanner != null) {
            multiBanner.onStart(this);
        }

        FirebaseRemoteConfigUtil.getInstance().configLoaded().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                // Each call adds its own observer, which answers once.
                FirebaseRemoteConfigUtil.getInstance().configLoaded().removeObserver(this);
                if (PreferenceUtil.getInstance(ExoPlayerActivity.this).canShowBanner() && FirebaseRemoteConfigUtil.getInstance().bannerInPlayerOn()) {
                    ExoPlayerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            multiBanner.setVisibility(View.VISIBLE);
                            multiBanner.setCustomPadding(10, 0);
                            multiBanner.setBackgroundColor(ExoPlayerActivity.this, android.R.color.black);

                            // Registering the banner as a lifecycle observer lets it follow this
                            // activity's later lifecycle events.
                            ExoPlayerActivity.this.getLifecycle().addObserver(multiBanner);
                        }
                    });
                }
            }
        });
    }

    /**
     * Gives both HideViewTimeout objects the same delay; calling it again on each touch restarts
     * the hide timer.
     */
    private void showControls(int timeoutMs) {
        playPauseHideView.hideDelayed(timeoutMs);
        topRightButtonsHideView.hideDelayed(timeoutMs);
    }


    /**
     * The icon shows the action the current state would stop: pause while playing, play otherwise.
     */
    private void updatePlayPauseIcons(boolean isPlaying) {
        if (isPlaying) {
            playPauseBtn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pause));
        } else {
            playPauseBtn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_play));
        }
    }

    /**
     * Sends a success report with no error code. Because it shares reportSend with the error path,
     * at most one report goes out per activity instance.
     */
    public void reportPlaySuccess(ChannelsData channelsData, boolean adDisplayed) {
        if (!reportSend && !noReport) {
            reportSend = true;
            WorldTVApiClient.reportChannel(this, channelsData, adDisplayed, null, true, new RequestUtils.OnServerResponseListener() {
                @Override
                public void success(Response response) {
                }

                @Override
                public void failure(Exception e) {
                }
            });
        }
    }

    /**
     * Left empty: PiP starts only from the PiP button, not when the user leaves the app.
     */
    @Override
    public void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        // super runs first, so the activity finishes as usual; the branch below only adds a
        // replacement screen when the back stack was lost through PiP.
        super.onBackPressed();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (mBackstackLost) {
                Log.d(TAG, "onBackPressed: finish");
                // The app variant decides which list screen is started: ChannelsActivity or
                // TabsActivity.
                if (AppTargetUtil.isWorldTvVariant()) {
                    startActivityIfNotNull(this, new Intent(getApplicationContext(), ChannelsActivity.class));
                    finish();
                } else {
                    startActivityIfNotNull(this, new Intent(getApplicationContext(), TabsActivity.class));
                    finish();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The system bars are hidden again on every return to the foreground.
        Util.hideSystemToolbar(this);

        // onStop stopped the player; preparing again restarts the stream (no-op while prepared).
        if (player != null) {
            player.prepare();
        }

        // The banner is started and config-checked again each time the activity becomes visible.
        showBanner();
    }

    /**
     * The dialog appears 5 * 1000 = 5000 ms after playback starts, and pauses the stream first.
     * While one is waiting, another playback start posts no second one; onStop cancels it.
     */
    void postBuyProDialog() {
        if (buyProDialogPending) return;
        buyProDialogPending = true;
        buyProHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag is cleared before showing, so a later playback start can schedule
                // another prompt.
                buyProDialogPending = false;
                player.pause();
                ProVersionDialog.getBuyProDialog(ExoPlayerActivity.this).show(getSupportFragmentManager(), "BUY_PRO_DIALOG");
            }
        }, 5 * 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (player != null) {
            // stop keeps the media item, so the prepare call in onStart reloads the same stream.
            player.stop();
        }
        // The prompt could no longer be shown; the next playback start posts it again.
        buyProHandler.removeCallbacksAndMessages(null);
        buyProDialogPending = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            // Releases the player once the activity is destroyed.
            player.release();
        }
    }

    private boolean inPipMode() {
        // Picture-in-picture exists only from Android 7.0 (API 24); below that this always reports
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return PipModeHelper.isInPipMode(this);
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void startPip() {
        // The toast appears if a stream has failed, the OS is older than API 24, or the device
        // lacks the picture-in-picture feature.
        if (pipDisabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            Toast.makeText(ExoPlayerActivity.this, R.string.feature_not_available, Toast.LENGTH_SHORT).show();
        } else {
            PipModeHelper.enterPip(this);
            // The play/pause control and banner are hidden for the small window; leaving PiP
            // restarts the hide timers and config-checks the banner again.
            playPauseBtn.setVisibility(View.GONE);
            multiBanner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        // The two-argument super overload exists only from API 26, so older releases skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        }
        Log.d(TAG, "onPictureInPictureModeChanged: isInPictureInPictureMode: " + isInPictureInPictureMode);
        if (isInPictureInPictureMode) {
            playerView.hideController();
        } else {
            // Leaving PiP marks the back stack as lost, restarts the control timer and
            // config-checks the banner again.
            mBackstackLost = true;
            showControls(HIDE_BUTTON_TIMEOUT_MS);
            showBanner();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch outside PiP restarts the control hide timer; the event is always passed on
        // to the views.
        if (!inPipMode()) {
            showControls(HIDE_BUTTON_TIMEOUT_MS);
        }
        return super.dispatchTouchEvent(ev);
    }

    // Logs the call and starts the activity, skipping a null intent
    public static void startActivityIfNotNull(ExoPlayerActivity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/prilenex/worldtv/activities/ExoPlayerActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
