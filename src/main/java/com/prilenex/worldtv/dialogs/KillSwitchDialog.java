package com.prilenex.worldtv.dialogs;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.prilenex.worldtv.R;
import com.prilenex.worldtv.util.AppTargetUtil;
import com.prilenex.worldtv.util.Util;

/**
 * Non-cancelable dialog whose only action opens the store page for packageId. The button does not
 * dismiss it.
 */
public class KillSwitchDialog extends BaseCustomDialog {
    final String packageId;

    /**
     * Used when the system recreates the dialog; the package id then comes from the arguments.
     */
    public KillSwitchDialog() {
        this(null);
    }

    public KillSwitchDialog(String packageId) {
        super(R.layout.dialog_k_switch, false, false, "K_SWITCH_DIALOG");
        this.packageId = packageId;
        Bundle args = new Bundle();
        args.putString("package_id", packageId);
        setArguments(args);
    }

    @Override
    public void onCreateView(@Nullable Bundle arguments, View view) {
        AppCompatButton downloadButton = view.findViewById(R.id.download_btn);
        int backgroundColor = ContextCompat.getColor(getContext(), AppTargetUtil.getPrimaryResColor());
        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setColor(backgroundColor);
        // The radius comes from the rounded_btn_radius dimension, already in pixels.
        normalDrawable.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.rounded_btn_radius));
        // A stroke width of 0 draws no border.
        normalDrawable.setStroke(0, 1);
        normalDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        GradientDrawable pressedDrawable = new GradientDrawable();
        pressedDrawable.setColor(backgroundColor);
        pressedDrawable.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.rounded_btn_radius));
        pressedDrawable.setStroke(0, 1);
        pressedDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        // A StateListDrawable uses the first entry whose states match. Pressed comes first; the
        // second entry matches every other state. Both drawables share the primary color and
        // radius.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        drawable.addState(new int[]{}, normalDrawable);
        downloadButton.setBackground(drawable);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store listing for the package id kept in the arguments. The dialog
                // stays open afterwards.
                Util.openPlayStore(getActivity(), arguments.getString("package_id"));
            }
        });
    }
}
