/*
 * Shows a consent dialog for the privacy policy and terms that back press and outside touches
 * cannot cancel, so only its accept and decline buttons close it. Both buttons dismiss first and
 * then call the internal listener. Accept records a tracking event and stores acceptance in
 * preferences, while decline records an event and ends the process. The two link buttons leave the
 * dialog open and load the policy pages in a Custom Tab through launchUrlIfNotNull. Callers get no
 * hook into these choices, since the listener is a fixed field built here.
 */
package com.prilenex.worldtv.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.AppCompatButton;
import androidx.browser.customtabs.CustomTabsIntent;

import com.safedk.android.utils.Logger;
import com.prilenex.worldtv.R;
import com.prilenex.worldtv.tracking.FirebaseEvents;
import com.prilenex.worldtv.tracking.TrackEvent;
import com.prilenex.worldtv.util.PreferenceUtil;

public class PrivacyPolicyDialog extends AppCompatDialogFragment {

    public PrivacyPolicyDialog() {
    }

    public interface OnEventListener {
        void onAccept();

        void onDecline();

        void privacyPolicyClick();

        void termsAndConditionsClick();
    }

    /**
     * Uses a Custom Tabs builder with default settings; the URL string is parsed into a Uri before
     * launch.
     */
    private void openChromeCustomTab(Context activity, String url) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        CustomTabsIntent customTabsIntent = builder.build();
        launchUrlIfNotNull(customTabsIntent, activity, Uri.parse(url));
    }

    final OnEventListener mOnEventListener = new OnEventListener() {
        @Override
        public void onAccept() {
            FirebaseEvents.INSTANCE.trackEvent(getContext(), TrackEvent.TermsAndConditionsAccepted);
            PreferenceUtil.getInstance(getContext()).setPrivacyPolicyAccepted(true);
        }

        @Override
        public void onDecline() {
            FirebaseEvents.INSTANCE.trackEvent(getContext(), TrackEvent.TermsAndConditionsDeclined);
            // System.exit(0) ends the whole app process, not just this dialog, right after the
            // decline event is handed to tracking.
            System.exit(0);
        }

        @Override
        public void termsAndConditionsClick() {
            openChromeCustomTab(getActivity(), "http://appvendor.example/legal/terms-and-conditions.php");
        }

        @Override
        public void privacyPolicyClick() {
            openChromeCustomTab(getActivity(), "http://appvendor.example/legal/privacy-policy.php");

        }
    };

    public static PrivacyPolicyDialog create() {
        return new PrivacyPolicyDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getLayoutInflater().inflate(R.layout.privacy_policy_dialog, null);
        Button accept = view.findViewById(R.id.accept);
        Button decline = view.findViewById(R.id.decline);
        AppCompatButton privacyPolicy = view.findViewById(R.id.privacy_policy);
        AppCompatButton termsAndCondition = view.findViewById(R.id.terms_and_conditions);
        TextView title = view.findViewById(R.id.title);
        TextView subtitle = view.findViewById(R.id.subtitle);
        // The app name is formatted into both the title and the subtitle strings.
        title.setText(getString(R.string.privacy_policy_title, getString(R.string.app_name)));
        subtitle.setText(getString(R.string.privacy_policy_text_1, getString(R.string.app_name)));
        accept.setOnClickListener(view1 -> {
            dismiss();
            mOnEventListener.onAccept();
        });

        decline.setOnClickListener(view1 -> {
            dismiss();
            mOnEventListener.onDecline();
        });

        privacyPolicy.setOnClickListener(view12 -> mOnEventListener.privacyPolicyClick());

        termsAndCondition.setOnClickListener(view13 -> mOnEventListener.termsAndConditionsClick());
        builder.setView(view);
        Dialog dialog = builder.create();
        // Marking both the Dialog and the fragment non-cancelable keeps back press and outside
        // touches from closing it, so the user must pick accept or decline.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        setCancelable(false);
        return dialog;
    }

    // Logs the call and skips launching when there is no URI
    public static void launchUrlIfNotNull(CustomTabsIntent customTabsIntent, Context context, Uri uri) {
        // The debug line is logged before the null check, so each call is logged even when nothing
        // is launched.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/browser/customtabs/CustomTabsIntent;->launchUrl(Landroid/content/Context;Landroid/net/Uri;)V");
        if (uri == null) {
            return;
        }
        customTabsIntent.launchUrl(context, uri);
    }
}
