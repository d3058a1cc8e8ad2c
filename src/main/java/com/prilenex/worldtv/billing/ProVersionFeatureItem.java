/*
 * One row of the pro feature list. It inflates pro_version_feature_item_view into itself, tints
 * its icon light_blue_700, and sets the row's text from a string or a string resource. Every
 * constructor runs init first, so textView is found before any text is set.
 */
package com.prilenex.worldtv.billing;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.prilenex.worldtv.R;

public class ProVersionFeatureItem extends LinearLayout {

    TextView textView;

    public ProVersionFeatureItem(Context context) {
        super(context);
        init(context);
    }

    public ProVersionFeatureItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Takes a string resource id, not a view id.
     */
    public void setTextView(int textViewID) {
        textView.setText(textViewID);
    }

    public ProVersionFeatureItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ProVersionFeatureItem(Context context, String text) {
        super(context);
        init(context);
        setText(text);
    }

    private void init(Context context) {
        // Attaches the inflated layout to this LinearLayout, so feature_text and icon can be found
        // on this view.
        inflate(context, R.layout.pro_version_feature_item_view, this);
        textView = findViewById(R.id.feature_text);
        ImageView icon = findViewById(R.id.icon);
        // SRC_IN keeps the icon's shape and replaces its color with the tint.
        icon.setColorFilter(ContextCompat.getColor(context, R.color.light_blue_700), PorterDuff.Mode.SRC_IN);

    }

    public void setText(String text) {
        textView.setText(text);
    }
}
