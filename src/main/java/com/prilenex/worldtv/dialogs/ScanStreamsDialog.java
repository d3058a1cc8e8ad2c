/*
 * Shows a scan-progress dialog for a channel count that is already known and passed in the
 * arguments. A background thread waits, then counts the displayed number up to that count on the
 * UI thread. It then marks the scan complete, enables the save button and shows the cancel button;
 * a count of zero turns the icon into a red error and the button into go back. The listener comes
 * from create or, failing that, from the host activity in onAttach, and hears about save, go back
 * and every dismissal. The dialog cannot be cancelled, so only its buttons close it.
 */
package com.prilenex.worldtv.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.prilenex.worldtv.R;
import com.prilenex.worldtv.tracking.FirebaseEvents;
import com.prilenex.worldtv.tracking.TrackEvent;
import com.prilenex.worldtv.util.Util;

public class ScanStreamsDialog extends AppCompatDialogFragment {

    private static final String TAG = "ScanStreamsDialog";

    /**
     * Not final because onAttach may fill it in after construction.
     */
    OnEventListener mOnEventListener;

    /**
     * With this constructor the listener is null until onAttach takes the host activity, when it
     * is a listener. Otherwise save only dismisses, and onDismiss skips the callback.
     */
    public ScanStreamsDialog() {
        this.mOnEventListener = null;
    }

    private ScanStreamsDialog(OnEventListener onEventListener) {
        this.mOnEventListener = onEventListener;
    }

    public static ScanStreamsDialog create(int channels, OnEventListener onEventListener) {
        ScanStreamsDialog dialog = new ScanStreamsDialog(onEventListener);
        Bundle args = new Bundle();
        args.putInt("channels", channels);
        dialog.setArguments(args);
        return dialog;
    }

    TextView searchingInfo;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A listener passed to create takes priority; the host activity is used only when none was
        // set.
        if (mOnEventListener == null && context instanceof OnEventListener) {
            mOnEventListener = (OnEventListener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // getInt returns 0 when the key is missing, which then follows the no-channels path.
        int channels = getArguments().getInt("channels");
        Util.debugToast(getActivity(), "Channels: " + channels);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_scan_streams, null);
        TextView info = view.findViewById(R.id.info);
        searchingInfo = view.findViewById(R.id.searching_info);

        AppCompatButton saveCancelChannelsBtn = view.findViewById(R.id.save_channels);
        // Disabled and half transparent until the counting thread finishes.
        saveCancelChannelsBtn.setEnabled(false);
        saveCancelChannelsBtn.setAlpha(0.5f);
        ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        final ImageView scanSuccessImg = view.findViewById(R.id.scan_complete_img);
        scanSuccessImg.setVisibility(View.GONE);
        View cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(view1 -> {
            FirebaseEvents.INSTANCE.trackEvent(getContext(), TrackEvent.DialogScanChannelsCancelClicked);
            dismiss();
        });
        saveCancelChannelsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnEventListener == null) {
                    dismiss();
                    return;
                }
                // With channels found the dialog stays open after onSaveChannelsClicked; with none
                // it calls onGoBackClicked and then dismisses.
                if (channels > 0) {
                    mOnEventListener.onSaveChannelsClicked();
                } else {
                    mOnEventListener.onGoBackClicked();
                    dismiss();
                }
            }
        });
        showChannelsFound(0);


        // Animates the found-channels counter up to the final count
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (channels > 0) Thread.sleep(1000);
                    else Thread.sleep(3000);
                } catch (InterruptedException e) {
                    return;
                }
                // skipWeight keeps the loop to at most about 1000 steps, and sleepWeight spreads
                // them over roughly 5 seconds, clamped to 3 to 50 ms per step. For 250 channels:
                // skipWeight 1 and sleepWeight 5000/251 = 19 ms, about 4.75 s in all. For 5000
                // channels: skipWeight 5 and sleepWeight 25000/5001 = 4 ms over 1000 steps, about
                // 4 s.
                int skipWeight = Math.max(1, channels / 1000);
                int sleepWeight = Math.min(Math.max(skipWeight * 5000 / (channels + 1), 3), 50);

                for (int i = 0; i < channels; i = i + skipWeight) {
                    try {
                        // Stops the thread once the fragment is gone, since there is no activity
                        // left to post to.
                        if (getActivity() == null || isDetached() || !isAdded()) {
                            return;
                        }
                        int finalI = i;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Shows i + 1, so with a step of 5 the counter reads 1, 6, 11 and
                                // so on; the exact total is posted after the loop.
                                showChannelsFound(finalI + 1);
                            }
                        });
                        Thread.sleep(sleepWeight);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (getActivity() == null || isDetached()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showChannelsFound(channels);
                    }
                });
                // Checks again because the fragment can be detached between the two posts.
                if (getActivity() == null || isDetached()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        info.setText(R.string.scan_completed);
                        progressBar.setVisibility(View.GONE);
                        scanSuccessImg.setVisibility(View.VISIBLE);
                        saveCancelChannelsBtn.setEnabled(true);
                        saveCancelChannelsBtn.setAlpha(1f);
                        if (channels == 0) {
                            Drawable drawable = ContextCompat.getDrawable(scanSuccessImg.getContext(), R.drawable.ic_error_outline);
                            scanSuccessImg.setColorFilter(ContextCompat.getColor(scanSuccessImg.getContext(), android.R.color.holo_red_light));
                            scanSuccessImg.setImageDrawable(drawable);
                            saveCancelChannelsBtn.setText(R.string.go_back);
                        }

                        cancelButton.setVisibility(View.VISIBLE);
                    }
                });
            }
        }).start();
        builder.setView(view);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        setCancelable(false);
        return dialog;
    }

    /**
     * Any exception thrown while showing, such as one raised after the activity saved its state,
     * is logged instead of crashing the app.
     */
    public void show(AppCompatActivity appCompatActivity) {
        try {
            show(appCompatActivity.getSupportFragmentManager(), TAG);
        } catch (Exception e) {
            Log.e(TAG, "show: ", e);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after every dismissal, so onDismissed follows onGoBackClicked and also fires after
        // the cancel button.
        if (mOnEventListener != null) mOnEventListener.onDismissed();
    }

    private void showChannelsFound(int channels) {
        Log.d(TAG, "showChannelsFound: " + channels);
        // Counter updates arrive from posted runnables and may run after the fragment is removed.
        // getString needs an attached fragment, so those calls return early.
        if (isDetached() || !isAdded() || getContext() == null) return;
        try {
            searchingInfo.setText(getString(R.string.x_channels_found, channels));
        } catch (Exception e) {
            Log.e(TAG, "showChannelsFound: ", e);
        }
    }

    public interface OnEventListener {
        void onSaveChannelsClicked();

        void onGoBackClicked();

        void onDismissed();
    }
}
