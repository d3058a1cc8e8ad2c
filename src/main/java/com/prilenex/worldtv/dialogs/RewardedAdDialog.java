/*
 * Offers a dialog that lists one pro feature, ad removal, and a button to watch a rewarded ad. It
 * is built as a plain titleless Dialog whose header and ad button take the app's primary color
 * from AppTargetUtil. Each button dismisses the dialog and then reports the choice to the listener
 * given at creation, when there is one. The cancelable flag is set through the chained cancelable
 * call before the dialog is shown. It decides whether back press and outside touches can close the
 * dialog and whether the cancel button is forced visible.
 */
package com.prilenex.worldtv.dialogs;

import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.prilenex.worldtv.R;
import com.prilenex.worldtv.billing.ProVersionFeatureItem;
import com.prilenex.worldtv.util.AppTargetUtil;

public class RewardedAdDialog extends DialogFragment {
    private static final String TAG = "RewardedAdDialog";

    final OnEventListener mOnEventListener;

    /**
     * Read only in onCreateDialog, so changing it after the dialog is created has no effect on the
     * shown dialog.
     */
    boolean cancelable = true;

    public interface OnEventListener {
        void showAdClicked();

        void onCancelClicked();
    }

    /**
     * Used when the system recreates the dialog. The listener is not restored, so the buttons
     * then only dismiss.
     */
    public RewardedAdDialog() {
        this(null);
    }

    public RewardedAdDialog(OnEventListener onEventListener) {
        this.mOnEventListener = onEventListener;
    }

    public static RewardedAdDialog create(OnEventListener onEventListener) {
        RewardedAdDialog dialog = new RewardedAdDialog(onEventListener);
        dialog.setArguments(new Bundle());
        return dialog;
    }

    /**
     * Returns this for chaining, as in create(listener).cancelable(false).
     */
    public RewardedAdDialog cancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_view_ad_for_pro, null);
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        LinearLayout proFeaturesList = view.findViewById(R.id.pro_features_list);

        proFeaturesList.addView(new ProVersionFeatureItem(getContext(), getString(R.string.remove_ads)));


        // The layout must declare show_ad_button as a LinearLayout, or this lookup fails.
        LinearLayout rewardedAdButton = view.findViewById(R.id.show_ad_button);

        int primaryColor = ContextCompat.getColor(getContext(), AppTargetUtil.getPrimaryResColor());

        // This flat color is replaced below by the state list drawable, which adds the rounded
        // corners.
        rewardedAdButton.setBackgroundColor(primaryColor);
        GradientDrawable normalBackground = new GradientDrawable();
        normalBackground.setColor(primaryColor);
        normalBackground.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.p20));
        // A stroke width of 0 draws no border.
        normalBackground.setStroke(0, 1);
        normalBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        GradientDrawable onPressBackground = new GradientDrawable();
        onPressBackground.setColor(primaryColor);
        onPressBackground.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.p20));
        onPressBackground.setStroke(0, 1);
        onPressBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        // The pressed and every other state use drawables with the same color and radius, so
        // pressing does not change the button's look.
        StateListDrawable sld = new StateListDrawable();
        // StateListDrawable uses the first entry whose states match, and the empty state set
        // matches everything, so the pressed entry must be added before it or it would never be
        // used.
        sld.addState(new int[]{android.R.attr.state_pressed}, onPressBackground);
        sld.addState(new int[]{}, normalBackground);

        rewardedAdButton.setBackground(sld);
        LinearLayout header_ll = view.findViewById(R.id.header_ll);
        Button cancel = view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (mOnEventListener != null) mOnEventListener.onCancelClicked();
            }
        });
        header_ll.setBackgroundColor(primaryColor);
        rewardedAdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (mOnEventListener != null) mOnEventListener.showAdClicked();
            }
        });

        // Copies the current window attributes and changes only width and height, so the window
        // wraps the layout instead of using the default dialog width.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);

        if (!cancelable) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            setCancelable(false);
        }
        // The cancel button is forced visible only when the dialog cannot be cancelled otherwise;
        // when cancelable, it keeps the visibility from the layout.
        if (!cancelable) {
            cancel.setVisibility(View.VISIBLE);
        }
        return dialog;
    }
}
