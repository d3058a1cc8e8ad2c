/*
 * Reads the config and country code from the intent and hands the config to the pager adapter that
 * builds the tabs. It also tints the tab strip and action bar with the target's primary color. The
 * country code is only logged here.
 */
package com.prilenex.worldtv.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.prilenex.worldtv.R;
import com.prilenex.worldtv.activities.tabs.initialcontent.IcSectionsPagerAdapter;
import com.prilenex.worldtv.dialogs.PrivacyPolicyDialog;
import com.prilenex.worldtv.server.models.AppConfigData;
import com.prilenex.worldtv.util.AppTargetUtil;
import com.prilenex.worldtv.util.PreferenceUtil;

/**
 * First-run screen: the stations tab and the favorite stations tab. The privacy policy dialog is
 * shown until it is accepted.
 */
public class InitialStationsActivity extends BaseActivity {

    private static final String TAG = "InitialStationsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_stations);

        // Null when the extra is absent; the adapter receives it unchanged.
        AppConfigData appConfigData = (AppConfigData) getIntent().getSerializableExtra("add_channels_data");
        String countryCode = getIntent().getStringExtra("country_code");
        Log.d(TAG, "onCreate: countryCode: " + countryCode);

        IcSectionsPagerAdapter sectionsPagerAdapter = new IcSectionsPagerAdapter(this, getSupportFragmentManager(), appConfigData);

        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(sectionsPagerAdapter);

        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);
        tabs.setBackgroundColor(ContextCompat.getColor(this, AppTargetUtil.getPrimaryResColor()));

        // The action bar can be absent, depending on the theme.
        if (getSupportActionBar() != null)
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, AppTargetUtil.getPrimaryResColor())));

        // After a recreation the fragment manager restores a dialog that was showing.
        if (savedInstanceState == null && !PreferenceUtil.getInstance(this).privacyPolicyAccepted()) {
            PrivacyPolicyDialog.create().show(getSupportFragmentManager(), "PRIVACY_POLICY_DIALOG");
        }
    }
}
