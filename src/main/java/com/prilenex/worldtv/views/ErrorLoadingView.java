package com.prilenex.worldtv.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

/**
 * The loading error panel. Its message and the retry button (btn_load) come from the layout.
 */
public class ErrorLoadingView extends LinearLayout {

    public ErrorLoadingView(Context context) {
        super(context);
    }

    public ErrorLoadingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
}
