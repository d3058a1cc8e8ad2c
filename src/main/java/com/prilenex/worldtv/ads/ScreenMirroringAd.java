/*
 * Sends the user to a screen-mirroring app. If one of two known packages is installed, it
 * optionally enters picture-in-picture through PipController and launches that app; otherwise it
 * shows a dialog offering the store page of one of the two. Which package is offered is picked
 * once, at random, when the class is initialised, and kept in currentPackageIdAd for the rest of
 * the process. Installation is checked through PackageManager, and failures to launch or open the
 * store are recorded in Crashlytics instead of being thrown.
 */
package com.prilenex.worldtv.ads;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.safedk.android.utils.Logger;
import com.prilenex.worldtv.R;

public class ScreenMirroringAd {

    private static final String TAG = "ScreenMirroringAd";
    private static final String PACKAGE_ID_1 = "com.lujoug.screenmirroring";
    private static final String PACKAGE_ID_2 = "com.goodtoolapps.screenmirroring";
    /**
     * The static initialiser calls getScreenMirroringAdPackageID once per process, so the dialog
     * offers the same package every time until a restart.
     */
    public static final String currentPackageIdAd = getScreenMirroringAdPackageID();


    public static void startScreenMirroring(AppCompatActivity activity, PipController pipController) {
        Log.d(TAG, "startScreenMirroring: ad: " + currentPackageIdAd);

        // PACKAGE_ID_1 is checked first, so it is launched when both are installed; the random
        // pick affects only the dialog.
        if (appInstalled(activity, PACKAGE_ID_1)) {
            // Picture-in-picture is requested before the other app starts; a null controller skips
            // it.
            if (pipController != null) pipController.enterPipMode();
            launchApp(activity, PACKAGE_ID_1);
        } else if (appInstalled(activity, PACKAGE_ID_2)) {
            if (pipController != null) pipController.enterPipMode();
            launchApp(activity, PACKAGE_ID_2);

        } else {
            showAdDialog(activity, pipController);
        }
    }

    private static void showAdDialog(Context context, PipController pipController) {
        // The dialog has only a positive button, so closing it any other way does nothing.
        new AlertDialog.Builder(context)
                .setTitle(R.string.play_video_on_tv)
                .setMessage(context.getString(R.string.play_video_on_tv_app_download_description, context.getString(R.string.app_name)) + "\n(AD)")
                .setPositiveButton(R.string.yes_show_app, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            if (pipController != null) pipController.enterPipMode();
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // NEW_TASK allows the start from a context that is not an activity,
                            // which the Context parameter permits.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // If no app handles the market URI, startActivity throws
                            // ActivityNotFoundException and the catch records it.
                            intent.setData(Uri.parse("market://details?id=" + currentPackageIdAd + "&referrer=utm_source%3Dlivetv"));
                            startActivityIfNotNull(context, intent);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                })
                .setIcon(R.drawable.ic_cast)
                .show();
    }

    private static String getScreenMirroringAdPackageID() {
        // Math.random returns a value in [0, 1), so each package has an even chance; for example,
        // 0.3 picks PACKAGE_ID_1 and 0.5 picks PACKAGE_ID_2.
        double rn = Math.random();
        Log.d(TAG, "getScreenMirroringAdPackageID: " + rn);
        if (rn < 0.5) {
            return PACKAGE_ID_1;
        } else {
            return PACKAGE_ID_2;
        }
    }

    private static boolean appInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            // Called only to see whether it throws; NameNotFoundException means the package is
            // absent or not visible to this app.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }

        Log.d(TAG, "appInstalled: " + packageName + " : " + app_installed);
        return app_installed;
    }

    private static void launchApp(Context context, String packageName) {
        try {
            // getLaunchIntentForPackage returns null when the package has no launcher activity,
            // and then nothing starts.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityIfNotNull(context, launchIntent);//null pointer check in case package name was not found
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public static void startActivityIfNotNull(Context context, Intent intent) {
        // The log line is written before the null check, so it appears even for a null intent.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    public interface PipController {
        void enterPipMode();
    }
}
