package com.prilenex.worldtv.dialogs;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.prilenex.worldtv.R;

/**
 * Non-cancelable error dialog. The go-back and close buttons take the same path.
 */
public class ErrorPlayingStreamDialog extends BaseCustomDialog {

    public interface OnEventListener {
        void onGoBackClicked();
    }

    private OnEventListener mOnEventListener;


    public static ErrorPlayingStreamDialog create(OnEventListener listener) {
        return new ErrorPlayingStreamDialog(listener);
    }

    /**
     * Used when the system recreates the dialog. The listener is not restored, so the buttons
     * then only dismiss.
     */
    public ErrorPlayingStreamDialog() {
        this(null);
    }

    /**
     * The listener is kept only in this field. It is not restored if the fragment is recreated.
     */
    public ErrorPlayingStreamDialog(OnEventListener listener) {
        super(R.layout.dialog_error_playing_stream, false, true, "ERROR_PLAYING_STREAM");
        this.mOnEventListener = listener;
    }

    @Override
    public void onCreateView(@Nullable Bundle arguments, View view) {
        view.findViewById(R.id.go_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is notified before the dialog is dismissed.
                if (mOnEventListener != null) mOnEventListener.onGoBackClicked();
                dismiss();
            }
        });
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnEventListener != null) mOnEventListener.onGoBackClicked();
                dismiss();
            }
        });
    }
}
