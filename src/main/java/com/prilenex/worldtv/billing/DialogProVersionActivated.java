/*
 * Shows a small untitled, cancelable dialog built from dialog_pro_version_activated, with one
 * action button tinted in the app's primary color that only closes it. The second overload
 * inflates the layout itself so it can fill tv_description before the view goes into the dialog.
 * Both overloads catch any exception during setup and print its stack trace, so a failure shows no
 * dialog instead of crashing the caller.
 */
package com.prilenex.worldtv.billing;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.balysv.materialripple.MaterialRippleLayout;
import com.prilenex.worldtv.R;
import com.prilenex.worldtv.util.AppTargetUtil;

public class DialogProVersionActivated {

    public static void show(final AppCompatActivity activity) {
        try {
            final Dialog dialog = new Dialog(activity);
            // Must come before setContentView, because requesting a window feature after content
            // is set throws.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_pro_version_activated);
            // A transparent window background lets the layout's own shape show instead of the
            // default dialog background.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(true);
            MaterialRippleLayout btAction = dialog.findViewById(R.id.bt_action);
            btAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            btAction.setBackgroundColor(ContextCompat.getColor(activity, AppTargetUtil.getPrimaryResColor()));
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void show(final AppCompatActivity activity, String description) {
        try {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // A null parent lets the text be set before the view is attached, but the root's
            // layout_ attributes are then ignored, hence the lint suppression.
            @SuppressLint("InflateParams") View view = activity.getLayoutInflater().inflate(R.layout.dialog_pro_version_activated, null);
            TextView tvDescription = view.findViewById(R.id.tv_description);
            tvDescription.setText(description);
            dialog.setContentView(view);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(true);
            // Lookup through the dialog works only because setContentView has already attached the
            // inflated view.
            MaterialRippleLayout btAction = dialog.findViewById(R.id.bt_action);
            btAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            btAction.setBackgroundColor(ContextCompat.getColor(activity, AppTargetUtil.getPrimaryResColor()));
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
