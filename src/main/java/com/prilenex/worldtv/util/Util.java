/*
 * Provides static helpers for activities: menu action dispatch, Play Store and in-app review
 * flows, network checks, system bar visibility and ad gating. The ad checks combine remote config
 * values from FirebaseRemoteConfigUtil with stored state from PreferenceUtil, such as pro status,
 * a per-process random number and the last interstitial time. The fullscreen path runs in order:
 * checkFullscreen waits for remote config, asks bannerFullscreenOn, then calls hideSystemToolbar,
 * which in turn calls hideNavigation. Exceptions in the system bar helpers are logged and reported
 * to Crashlytics rather than thrown.
 */
package com.prilenex.worldtv.util;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.safedk.android.utils.Logger;
import com.prilenex.worldtv.R;
import com.prilenex.worldtv.activities.ActivityUtils;
import com.prilenex.worldtv.billing.ProVersionDialog;
import com.prilenex.worldtv.dialogs.DebugDialog;
import com.prilenex.worldtv.dialogs.OpenStreamUrlDialog;

public class Util {
    private static final String TAG = "UtilLogs";

    /**
     * Dispatches on the clicked menu item id. An id that matches none of the branches does
     * nothing.
     */
    public static void handleMenuClick(AppCompatActivity activity, int item) {
        if (item == R.id.action_rate) {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName());
            startActivityIfNotNull(activity, new Intent(Intent.ACTION_VIEW, uri));
        } else if (item == R.id.action_share) {
            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    "https://play.google.com/store/apps/details?id=" + activity.getPackageName());

            startActivityIfNotNull(activity, Intent.createChooser(sendIntent, "Share link using"));
        } else if (item == R.id.action_manage_consent) {
            // The form error callback is empty, so a failure to show the consent form has no
            // visible effect.
            UserMessagingPlatform.showPrivacyOptionsForm(
                    activity,
                    formError -> {
                    });
        } else if (item == R.id.action_debug) {
            DebugDialog.create().show(activity.getSupportFragmentManager(), "DEBUG_DIALOG");
        } else if (item == R.id.action_open_steam_url) {
            OpenStreamUrlDialog.create(activity, new OpenStreamUrlDialog.OnOpenStreamUrl() {
                @Override
                public void openStream(String url) {
                    // Saves the url before the player starts, so getCustomStreamUrl returns it
                    // afterwards.
                    PreferenceUtil.getInstance(activity).setCustomStreamUrl(url);
                    ActivityUtils.INSTANCE.startExoPlayerActivity(activity, url);
                }
            }).show(activity);
        } else if (item == R.id.action_buy_pro_version) {
            ProVersionDialog.getBuyProDialog(activity).show(activity.getSupportFragmentManager(), "BUY_PRO_DIALOG");
        } else if (item == R.id.action_close) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.do_you_want_to_close_the_app)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Ends the whole process instead of finishing only this activity.
                            System.exit(0);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Used by openInAppRating. onComplete fires after the review flow finishes, and onError fires
     * when the review request fails.
     */
    public interface OnResultListener {
        void onComplete();

        void onError(Exception exception);
    }

    public static void openPlayStoreForRating(Context context) {
        Util.openPlayStore(context, context.getPackageName());
        // Marks the app as rated as soon as the store is opened, whether or not the user leaves a
        // rating.
        PreferenceUtil.getInstance(context).appRated(true);
    }

    public static void openPlayStore(Context context, String appPackageName) {
        Uri uri = Uri.parse("market://details?id=" + appPackageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store screen out of the back stack. NEW_DOCUMENT together with
        // MULTIPLE_TASK opens it in a separate task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivityIfNotNull(context, goToMarket);
        } catch (ActivityNotFoundException e) {
            // No store app installed: fall back to the web listing.
            startActivityIfNotNull(context, new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Runs the two-step Play review: it first requests a ReviewInfo, then launches the flow with
     * it. Both steps complete asynchronously, and the listener may be null.
     */
    public static void openInAppRating(Activity activity, OnResultListener onResultListener) {
        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Log.d(TAG, "openInAppRating: requestReviewFlow: ok");
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(flowTask -> {
                    // The launch outcome is only logged. Completion is reported and the rated flag
                    // is set whether or not the flow succeeded.
                    Log.d(TAG, "openInAppRating: complete: successful: " + flowTask.isSuccessful());

                    if (onResultListener != null) {
                        onResultListener.onComplete();
                    }

                    PreferenceUtil.getInstance(activity).appRated(true);
                });
            } else {
                // If the request fails, the rated flag is left unchanged and the listener, when
                // present, receives the exception.
                Log.e(TAG, "openInAppRating: ", task.getException());
                if (onResultListener != null) {
                    onResultListener.onError(task.getException());
                }
            }
        });
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false both when there is no active network and when the active network is not
        // connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static void hideSystemToolbar(AppCompatActivity hostActivity) {
        try {
            // Only the fullscreen flag is set here; hideNavigation below adds navigation hiding
            // suited to the running API level.
            hostActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

            ActionBar ab = hostActivity.getActionBar();

            if (ab != null) {
                ab.hide();
            }

            hideNavigation(hostActivity);
        } catch (Exception exception) {
            Log.e(TAG, "hideSystemToolbar: ", exception);
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    public static void showSystemToolbar(Activity hostActivity) {
        try {
            Log.d(TAG, "showSystemToolbar: ");
            hostActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Clears the visibility flags the hide path sets, on every API level.
            hostActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

            // On API 30 and up, the navigation bar is also shown again through the insets
            // controller.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsControllerCompat controller = ViewCompat.getWindowInsetsController(hostActivity.getWindow().getDecorView());

                if (controller == null) return;

                controller.show(WindowInsetsCompat.Type.navigationBars());
            }
        } catch (Exception exception) {
            Log.e(TAG, "showSystemToolbar: ", exception);
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    public static void hideNavigation(Activity activity) {
        try {
            ActionBar ab = activity.getActionBar();

            if (ab != null) {
                ab.hide();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Log.d(TAG, "setFullscreen: hide systemUiVisibility");
                WindowInsetsControllerCompat controller = ViewCompat.getWindowInsetsController(activity.getWindow().getDecorView());

                if (controller == null) return;

                // A swipe from the screen edge shows the bars temporarily, after which they hide
                // again.
                controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsetsCompat.Type.navigationBars());
            } else {
                // On levels below API 30, immersive sticky mode keeps the bars hidden and lets a
                // swipe reveal them briefly.
                activity.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    public static float convertDpToPixel(Context context, float dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi divided by 160 is the scale from dp to pixels. For example, at 480 dpi the
        // scale is 3, so 10 dp gives 30 px.
        return dp * (metrics.densityDpi / 160f);
    }

    public static void checkFullscreen(AppCompatActivity activity, LifecycleOwner lifecycleOwner) {
        // The observed value is ignored, so every emission reruns the check. This path only hides
        // the bars and never shows them again.
        FirebaseRemoteConfigUtil.getInstance().configLoaded().observe(lifecycleOwner, aBoolean -> {
            if (bannerFullscreenOn(activity)) {
                hideSystemToolbar(activity);
            }
        });
    }

    /**
     * Returns true only when all of these hold: the bottom banner was not closed in this process,
     * remote config enables fullscreen, the random draw meets the probability, the user is not
     * pro, and tester mode is off.
     */
    public static boolean bannerFullscreenOn(Context context) {
        int probability = FirebaseRemoteConfigUtil.getInstance().getFullscreenProbability();
        int randomNumber = PreferenceUtil.getInstance(context).getRandom0To100Number();
        // With a probability of 30, a drawn 29 meets it and a drawn 30 does not. The number is
        // fixed per process, so the result stays stable until restart.
        boolean probabilityMet = randomNumber < probability;

        Log.d(TAG, "bannerFullscreenOn: fullscreen on: " + FirebaseRemoteConfigUtil.getInstance().fullscreenOn());
        Log.d(TAG, "bannerFullscreenOn: probability: " + probability +
                ", randomNumber: " + randomNumber +
                ", probabilityMet: " + probabilityMet +
                ", bannerBottomClosed: " + PreferenceUtil.getInstance(context).bannerBottomClosed() +
                ", tester mode: " + PreferenceUtil.getInstance(context).testerMode());

        return !(PreferenceUtil.getInstance(context).bannerBottomClosed() ||
                !FirebaseRemoteConfigUtil.getInstance().fullscreenOn() ||
                !probabilityMet ||
                PreferenceUtil.getInstance(context).isProVersion() ||
                PreferenceUtil.getInstance(context).testerMode());
    }

    public static boolean canShowInterstitial(Context context) {
        long now = System.currentTimeMillis();
        // Remote config supplies seconds; for example, 90 s becomes 90,000 ms.
        long interstitialsInitialContentDelayMillis = FirebaseRemoteConfigUtil.getInstance().interstitialsInitialContentDelaySecs() * 1000L;
        long lastInterstitialAt = PreferenceUtil.getInstance(context).getLastInterstitialAt();
        boolean interstitialOn =
                FirebaseRemoteConfigUtil.getInstance().interstitialsOn();

        Log.d(TAG, "canShowInterstitial: " +
                "interstitialOn: " + interstitialOn + ", " +
                "now: " + now + ", " +
                "lastInterstitialAt: " + lastInterstitialAt + ", " +
                "delayMillis: " + interstitialsInitialContentDelayMillis +
                ", diff min: " + (now - lastInterstitialAt) / 1000f / 60f);

        // Requires strictly more time than the delay to have passed since the last interstitial.
        // With nothing recorded, lastInterstitialAt is 0, so the gap is the whole clock value.
        return interstitialOn && (now - lastInterstitialAt > interstitialsInitialContentDelayMillis);
    }

    public static void debugToast(Context context, String message) {
    }

    public static void startActivityIfNotNull(AppCompatActivity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/appcompat/app/AppCompatActivity;->startActivity(Landroid/content/Intent;)V");
        // A null intent is ignored without error; a non-null intent is started directly on the
        // activity.
        if (intent == null) return;

        activity.startActivity(intent);
    }

    public static void startActivityIfNotNull(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        // Only the null check is guarded. An ActivityNotFoundException from startActivity still
        // reaches the caller, and openPlayStore relies on catching it.
        if (intent == null) return;

        context.startActivity(intent);
    }
}
