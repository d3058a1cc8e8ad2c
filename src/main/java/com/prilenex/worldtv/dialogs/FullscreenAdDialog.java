/*
 * Offers to unlock the fullscreen player by watching an ad, or to cancel. The dialog is
 * cancelable, so back or an outside tap closes it without calling either listener method.
 * onCreateView builds the rounded unlock background in the app's primary color. It also routes
 * both buttons to dismiss and then to the optional listener.
 */
package com.prilenex.worldtv.dialogs;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.prilenex.worldtv.R;
import com.prilenex.worldtv.util.AppTargetUtil;

public class FullscreenAdDialog extends BaseCustomDialog {

    public interface OnEventListener {
        void onUnlockClicked();

        void onCancel();
    }

    OnEventListener mOnEventListener;

    /**
     * Used when the system recreates the dialog. The listener is not restored, so the buttons
     * then only dismiss.
     */
    public FullscreenAdDialog() {
        this(null);
    }

    public FullscreenAdDialog(OnEventListener mOnEventListener) {
        super(R.layout.dialog_rewarded_ad_for_fullscreen, true, true, "FULLSCREEN_PLAYER");
        this.mOnEventListener = mOnEventListener;
    }

    @Override
    public void onCreateView(@Nullable Bundle arguments, View view) {
        LinearLayout bg = view.findViewById(R.id.show_rewarded_ad_btn);
        TextView rewardedAdBtnText = view.findViewById(R.id.show_rewarded_ad_text);
        Button noBtn = view.findViewById(R.id.cancel);
        // The HTML appends a smaller "(AD)" suffix to the localized unlock text.
        rewardedAdBtnText.setText(Html.fromHtml(getString(R.string.unlock_for_free) + "<small>  (AD)</small>"));
        int color = ContextCompat.getColor(getContext(), AppTargetUtil.getPrimaryResColor());
        // Converts a 15dp radius to pixels; at a density of 3.0 it is 45px.
        float rad = getResources().getDisplayMetrics().density * 15;
        // Eight values give one x and one y radius for each of the four corners, so every corner
        // is equally round.
        float[] radii = { rad, rad, rad, rad, rad, rad, rad, rad };
        ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(radii, null, null));
        shape.getPaint().setColor(color);
        bg.setBackground(shape);
        noBtn.setOnClickListener(v -> {
            dismiss();
            if (mOnEventListener != null) mOnEventListener.onCancel();
        });
        bg.setOnClickListener(v -> {
            // The dialog is dismissed first, and only then is the listener called; a missing
            // listener leaves the tap as a plain dismiss.
            dismiss();
            if (mOnEventListener != null) mOnEventListener.onUnlockClicked();
        });
    }
}
