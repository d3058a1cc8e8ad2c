/*
 * Turns the first Button among the inflated children into a rate action. A click asks Util for the
 * in-app review and hides this view once it completes. On error it logs, opens the store listing
 * instead, and hides the view as well.
 */
package com.prilenex.worldtv.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.prilenex.worldtv.util.Util;

/**
 * The rate prompt. Its button opens the in-app review, or the store listing when the review
 * cannot be requested, and the prompt hides afterwards.
 */
public class AppRatingView extends LinearLayout {
    private static final String TAG = "AppRatingView";

    public AppRatingView(Context context) {
        super(context);
    }

    public AppRatingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only direct children are searched, and the break keeps the listener on the first Button;
        // a layout without one gives a view that does nothing.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof Button) {
                getChildAt(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        rate();
                    }
                });
                break;
            }
        }
    }

    private void rate() {
        // The cast requires the view to sit in an Activity context; any other context throws
        // ClassCastException on the first click.
        Util.openInAppRating((Activity) getContext(), new Util.OnResultListener() {
            @Override
            public void onComplete() {
                setVisibility(View.GONE);
            }

            @Override
            public void onError(Exception exception) {
                Log.e(TAG, "onError: ", exception);
                Util.openPlayStoreForRating(getContext());
                setVisibility(View.GONE);
            }
        });
    }
}
