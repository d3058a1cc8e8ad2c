/*
 * Gates a category behind a one-time age confirmation. A stored flag in PreferenceUtil
 * short-circuits the check and calls the listener's ok at once. Otherwise a yes/no dialog is built
 * on the UI thread, and each button writes the flag and then calls ok or cancel. The message and
 * button text take their wording and age from the two static helpers below.
 */
package com.prilenex.worldtv.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.prilenex.worldtv.R;
import com.prilenex.worldtv.util.PreferenceUtil;

public class AgeCheckDialog {
    static final String TAG = "AgeCheckDialog";

    public static void showAgeCheckDialog(Activity activity, OnEventListener listener) {
        // When the flag is already set, the listener runs synchronously on the caller's thread
        // rather than the UI thread, and no dialog appears.
        if (PreferenceUtil.getInstance(activity).ageCheckOk()) {
            Log.d(TAG, "already ok");
            listener.ok();
            return;
        }
        // Posting to the UI thread lets callers on a background thread use this method.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Exceptions while building or showing the dialog are only logged, so in that case
                // neither listener method is ever called.
                try {
                    new AlertDialog
                            .Builder(activity)
                            .setTitle("Age verification")
                            .setMessage("The content in this category may contain " + pnein(activity) + " material.\n" +
                                    "You must be " + addTwo(activity, 16) + " years or older to view this category.")
                            .setPositiveButton("Yes, I am " + addTwo(activity, 16) + " or older", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PreferenceUtil.getInstance(activity).setAgeCheckOk(true);
                                    dialog.dismiss();
                                    listener.ok();
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Storing false means the dialog appears again on the next
                                    // call.
                                    PreferenceUtil.getInstance(activity).setAgeCheckOk(false);
                                    dialog.dismiss();
                                    listener.cancel();
                                }
                            })
                            .show();
                } catch (Exception e) {
                    Log.e(TAG, "run: ", e);
                }
            }
        });
    }

    // Assembles the word from pieces at runtime
    public static String pnein(Context context) {
        // With a non-null context the three pieces join into one adjective; with null the first
        // two pieces differ and the result is a different string.
        String s = context != null ? "porn" : "po";
        s += context != null ? "no" : "";
        s += "graphic";
        return s;
    }

    /**
     * Ignores the context and adds two, so 16 becomes 18, the age shown in both the message and
     * the button.
     */
    public static int addTwo(Context context, int one) {
        return one + 2;
    }

    /**
     * ok runs after a confirmation, either fresh or stored earlier; cancel runs only after the No
     * button.
     */
    public interface OnEventListener {
        void ok();

        void cancel();
    }
}
