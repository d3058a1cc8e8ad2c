/*
 * Developer panel of buttons that flip debug preferences and reset saved app state. Each button
 * reads and writes PreferenceUtil. The debug-API and ads toggles rewrite their own labels through
 * enableDisable. Several actions restart the main activity or recreate the current one so the new
 * settings take effect. The IP button fetches the address through WorldTVApiClient and caches the
 * last result.
 */
package com.prilenex.worldtv.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.prilenex.worldtv.R;
import com.prilenex.worldtv.activities.ActivityUtils;
import com.prilenex.worldtv.server.FavoriteChannelsHelper;
import com.prilenex.worldtv.server.RequestUtils;
import com.prilenex.worldtv.server.WorldTVApiClient;
import com.prilenex.worldtv.util.PreferenceUtil;
import com.prilenex.worldtv.util.Util;

import java.util.Locale;

public class DebugDialog extends AppCompatDialogFragment {

    public static DebugDialog create() {
        return new DebugDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_debug, null);
        final Button debugApiBtn = view.findViewById(R.id.api_btn);
        final Button adsOnOffBtn = view.findViewById(R.id.ads_btn);
        final Button countryBtn = view.findViewById(R.id.country_btn);
        final Button ipBtn = view.findViewById(R.id.ip_btn);
        final Button channelsAddedBtn = view.findViewById(R.id.channels_added);
        final Button channelsAddedOnBtn = view.findViewById(R.id.ch_added_on);
        final Button loadFavoritesBtn = view.findViewById(R.id.load_favorites);
        final Button resetProTrialBtn = view.findViewById(R.id.reset_pro_version_trial);
        final Button testerModeBtn = view.findViewById(R.id.tester_mode_btn);

        // Fixed labels are set in code; the two toggle buttons get theirs from enableDisable
        // below.
        countryBtn.setText("Country code");
        ipBtn.setText("Show IP");
        channelsAddedBtn.setText("channels added -> false");
        channelsAddedOnBtn.setText("channels added -> true");
        loadFavoritesBtn.setText("load favorite channels");
        resetProTrialBtn.setText("Reset pro version trial");
        testerModeBtn.setText("Tester mode");

        boolean adsDebug = PreferenceUtil.getInstance(getContext()).getShowAdsDebug();

        // The initial labels show the stored state without a toast.
        enableDisable(debugApiBtn, "Use Debug API", PreferenceUtil.getInstance(getContext()).getUseDevAPI(), false);
        enableDisable(adsOnOffBtn, "Show Ads", adsDebug, false);

        debugApiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle returns the new value, which the label then shows. Switching the API
                // also restarts the main activity from the application context and closes the
                // panel.
                boolean enabled = PreferenceUtil.getInstance(getContext()).toggleUseDevAPI();
                enableDisable(debugApiBtn, "Use Debug API", enabled, true);
                ActivityUtils.INSTANCE.goToMainActivity(getActivity().getApplicationContext());
                dismiss();
            }
        });
        adsOnOffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the label changes here; there is no restart and the panel stays open.
                boolean enabled = PreferenceUtil.getInstance(getContext()).toggleShowAdsDebug();
                enableDisable(adsOnOffBtn, "Show Ads", enabled, true);
            }
        });

        countryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the country from the device locale next to the country code stored in
                // preferences under the IP label.
                Util.debugToast(getActivity(), "Android: " + Locale.getDefault().getCountry() + "\nIP: " + PreferenceUtil.getInstance(getActivity()).getCountryCode());
            }
        });

        // A one-element array lets the anonymous listeners store the cached address, since
        // captured locals must be effectively final.
        final String[] mIp = {null};
        ipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A cached address is shown straight away, but a fresh request is still made, so a
                // second toast follows on success; failures are ignored.
                if (mIp[0] != null) {
                    Util.debugToast(getActivity(), mIp[0]);
                }
                WorldTVApiClient.getIP(new RequestUtils.OnResultListener<String>() {
                    @Override
                    public void success(String value) {
                        mIp[0] = value;
                        Util.debugToast(getActivity(), value);
                    }

                    @Override
                    public void failure(Exception e) {

                    }
                });
            }
        });

        channelsAddedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the scraped-channels, both tutorial flags and privacy acceptance
                // together, then restarts the main activity so it starts from that reset state.
                PreferenceUtil.getInstance(getActivity()).setChannelsScraped(false);
                PreferenceUtil.getInstance(getActivity()).setChannelsTutorialClicked(false);
                PreferenceUtil.getInstance(getActivity()).setGoogleResultsTutorialClicked(false);
                PreferenceUtil.getInstance(getActivity()).setPrivacyPolicyAccepted(false);
                ActivityUtils.INSTANCE.goToMainActivity(getActivity());
                dismiss();
            }
        });
        channelsAddedOnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets only the scraped flag; the tutorial and privacy flags are left as they are.
                PreferenceUtil.getInstance(getActivity()).setChannelsScraped(true);
                ActivityUtils.INSTANCE.goToMainActivity(getActivity().getApplicationContext());
                dismiss();
            }
        });
        loadFavoritesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FavoriteChannelsHelper.getInstance(getContext()).getFavoriteChannels();
            }
        });
        resetProTrialBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zeroing both timestamps resets the rewarded-ad offer time and the temporary pro
                // state, and the activity is recreated so it reads them again.
                PreferenceUtil.getInstance(getContext()).setLastRewardedAdOfferAt(0L);
                PreferenceUtil.getInstance(getContext()).setIsTemporarilyPro(0L);
                getActivity().recreate();
                dismiss();
            }
        });
        // The label names the state a tap switches to: while tester mode is stored as on, it reads
        // "Tester mode OFF".
        testerModeBtn.setText("Tester mode " + ((PreferenceUtil.getInstance(getContext()).testerMode()) ? "OFF" : "ON"));
        testerModeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored flag and reads it back. The scraped flag is then set to the
                // same new value, so turning tester mode on also marks channels as scraped and
                // turning it off clears that mark. The panel is not dismissed.
                PreferenceUtil.getInstance(getContext()).setTesterMode(!PreferenceUtil.getInstance(getContext()).testerMode());
                if (PreferenceUtil.getInstance(getContext()).testerMode()) {
                    Util.debugToast(getContext(), "Tester mode ON");
                }
                PreferenceUtil.getInstance(getActivity()).setChannelsScraped(PreferenceUtil.getInstance(getContext()).testerMode());
                ActivityUtils.INSTANCE.goToMainActivity(getActivity().getApplicationContext());
            }
        });

        return builder.setView(view).create();
    }

    /**
     * Labels the button with the title plus " (ON)" or " (OFF)". showToast is true only for user
     * taps, so the opening labels stay silent.
     */
    public void enableDisable(Button button, String title, boolean enabled, boolean showToast) {
        if (enabled) {
            button.setText(title + " (ON)");
            if (showToast) {
                Util.debugToast(getContext(), "ON");
            }
        } else {
            button.setText(title + " (OFF)");
            if (showToast) {
                Util.debugToast(getContext(), "OFF");
            }
        }
    }
}
