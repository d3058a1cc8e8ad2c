/*
 * Shows a non-cancelable dialog with an icon, a message and a seconds counter, and closes it when
 * the count ends. create stores the three values in the fragment arguments, and onCreateDialog
 * reads them back. A background thread then pushes each remaining value to the UI thread once a
 * second. After the loop it notifies the optional listener and dismisses on the UI thread. The
 * listener is only called if it was set before the thread finishes.
 */
package com.prilenex.worldtv.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;

import com.prilenex.worldtv.R;

public class CountdownDialog extends AppCompatDialogFragment {
    private static final String BUNDLE_SECONDS_KEY = "seconds";
    private static final String BUNDLE_ICON_KEY = "icon";
    private static final String BUNDLE_MESSAGE_KEY = "message";
    private static final String TAG = "AdWillAppearDialog";

    private TextView countdown;
    private OnEventListener mOnEventListener;

    /**
     * The values live in the arguments bundle, which the fragment keeps across recreation, rather
     * than in fields.
     */
    public static CountdownDialog create(
            int countdownSeconds,
            @StringRes int message,
            @DrawableRes int icon) {
        final CountdownDialog dialog = new CountdownDialog();
        final Bundle args = new Bundle();
        args.putInt(BUNDLE_SECONDS_KEY, countdownSeconds);
        args.putInt(BUNDLE_MESSAGE_KEY, message);
        args.putInt(BUNDLE_ICON_KEY, icon);
        dialog.setArguments(args);
        return dialog;
    }

    public CountdownDialog setOnEventListener(OnEventListener listener) {
        this.mOnEventListener = listener;
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final int seconds = getArguments().getInt(BUNDLE_SECONDS_KEY);
        final int icon = getArguments().getInt(BUNDLE_ICON_KEY);
        final int message = getArguments().getInt(BUNDLE_MESSAGE_KEY);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_countdown, null);

        final ImageView imageView = view.findViewById(R.id.image);
        final TextView messageTV = view.findViewById(R.id.message);

        imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), icon));
        messageTV.setText(message);
        countdown = view.findViewById(R.id.countdown);

        // Shows the starting value at once, before the thread's first write.
        setRemainingSeconds(seconds);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With 3 seconds the label reads 3s, 2s, 1s, one second apart, and 0s is never
                // shown. With zero or a negative count the loop does not run and the dialog closes
                // at once.
                for (int secs = seconds; secs > 0; secs--) {
                    setRemainingSeconds(secs);
                    try {
                        // An interrupt only cuts that one second short; the loop keeps counting.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The listener is called on the background thread, not the UI thread, so any UI
                // work inside it must be posted.
                if (mOnEventListener != null) {
                    mOnEventListener.countdownFinished();
                }
                try {
                    // getActivity is null once the fragment has detached, and the dismiss is then
                    // skipped.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // dismiss can throw if the state has already been saved; the error
                                // is only logged.
                                try {
                                    dismiss();
                                } catch (Exception e) {
                                    Log.e(TAG, "dismiss: ", e);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e(TAG, "runOnUiThread: ", e);
                }
            }
        }).start();


        final Dialog dialog = builder.setView(view).create();
        // Back and outside taps are both blocked, so the user cannot close the dialog before the
        // countdown ends.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Can be called from any thread: the text update is posted to the UI thread and skipped when
     * there is no activity. countdown is assigned in onCreateDialog, so a call before that would
     * throw inside the runnable, and the exception is only logged.
     */
    public void setRemainingSeconds(int secs) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        countdown.setText(secs + "s");
                    } catch (Exception e) {
                        Log.e(TAG, "run: ", e);
                    }
                }
            });
        }
    }

    public interface OnEventListener {
        void countdownFinished();
    }
}
