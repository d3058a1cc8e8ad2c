/*
 * Hosts the main tabbed screen: a ViewPager filled by SectionsPagerAdapter, a TabLayout bound to
 * it, a banner ad view and an options menu. Pro status reaches the screen in two ways: the
 * App-level listener registered in onStart updates the banner, the buy menu item and the adapter
 * on the main thread, and the page-change listener rereads the stored flag on every page
 * selection. onCreate also starts a rewarded ad load, attaches the billing client to this
 * activity's lifecycle and watches a kill-switch check whose success opens a dialog. The listener
 * reads the multiBanner and optionsMenu fields that the lifecycle callbacks set, so it null-checks
 * both.
 */
package com.prilenex.worldtv.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.prilenex.worldtv.App;
import com.prilenex.worldtv.R;
import com.prilenex.worldtv.activities.tabs.SectionsPagerAdapter;
import com.prilenex.worldtv.ads.RewardedAdLoader;
import com.prilenex.worldtv.ads.banner.BannerSwitcher;
import com.prilenex.worldtv.ads.banner.MultiBanner;
import com.prilenex.worldtv.billing.BillingClientLifecycle;
import com.prilenex.worldtv.billing.DialogProVersionActivated;
import com.prilenex.worldtv.dialogs.KillSwitchDialog;
import com.prilenex.worldtv.livedata.StateData;
import com.prilenex.worldtv.server.WorldTVApiClient;
import com.prilenex.worldtv.server.models.KillSwitchResponse;
import com.prilenex.worldtv.util.AppTargetUtil;
import com.prilenex.worldtv.util.FirebaseRemoteConfigUtil;
import com.prilenex.worldtv.util.PreferenceUtil;
import com.prilenex.worldtv.util.Util;

public class TabsActivity extends BaseActivity {

    /**
     * Handed to App in onStart; the view changes are posted through runOnUiThread so they run on
     * the main thread whichever thread reports the change.
     */
    final App.OnProVersionChangedListener onProVersionChangedListener = new App.OnProVersionChangedListener() {
        @Override
        public void onProVersionChanged(final boolean isPro) {
            Log.w(TAG, "onProVersionChanged: isPro: " + isPro);
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Turning pro shows the activation dialog and hides both the banner
                            // and the buy item, while turning non-pro only shows the banner again
                            // and leaves the buy item as it is.
                            if (isPro) {
                                DialogProVersionActivated.show(TabsActivity.this);

                                if(multiBanner != null) {
                                    multiBanner.setVisibility(View.GONE);
                                }

                                if(optionsMenu != null) {
                                    optionsMenu.findItem(R.id.action_buy_pro_version).setVisible(false);
                                }
                            } else {
                                if(multiBanner != null) {
                                    multiBanner.setVisibility(View.VISIBLE);
                                }
                            }

                            // The adapter is told in both cases, so the tab pages follow the
                            // current status either way.
                            sectionsPagerAdapter.setProVersion(isPro);
                        } catch (Exception e) {
                            Log.e(TAG, "run: ", e);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "onProVersionChanged: ", e);
            }
        }
    };

    private static final String TAG = "PlaylistActivityLogs";

    SectionsPagerAdapter sectionsPagerAdapter;
    ViewPager viewPager;

    public static final String INTENT_KEY_COUNTRY_DATA = "country_data";
    public static final String INTENT_KEY_GROUPS = "groups";

    LinearLayout containerLayout;

    Menu optionsMenu;

    BillingClientLifecycle billingClientLifecycle;

    MultiBanner multiBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
        // The rewarded ad load starts before the layout is even set.
        RewardedAdLoader.getInstance().loadAd(this);

        setContentView(R.layout.activity_tabs);

        sectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());

        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(sectionsPagerAdapter);

        TabLayout tabs = findViewById(R.id.tabs);
        // TabLayout builds its tabs from the adapter's pages and keeps the selected tab in step
        // with swipes.
        tabs.setupWithViewPager(viewPager);
        tabs.setBackgroundColor(ContextCompat.getColor(this, AppTargetUtil.getPrimaryResColor()));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "onPageSelected: " + position);
                // Rereads the stored pro flag on each page change, so the adapter catches up even
                // when no listener call arrived.
                sectionsPagerAdapter.setProVersion(PreferenceUtil.getInstance(TabsActivity.this).isProVersion());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // CountryFragment sets this same flag when it builds its view.
        PreferenceUtil.getInstance(this).setChannelsScraped(true);

        if (getSupportActionBar() != null)
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(AppTargetUtil.getPrimaryResColor())));

        Log.d(TAG, "onCreate: is pro: " + PreferenceUtil.getInstance(this).isProVersion());

        billingClientLifecycle = ((App) getApplication()).getBillingClientLifecycle();

        // The billing client comes from the App instance and, as a lifecycle observer, receives
        // this activity's lifecycle events.
        getLifecycle().addObserver(billingClientLifecycle);

        // Only SUCCESS and ERROR are acted on; other statuses fall through the switch. On SUCCESS
        // the dialog is built from the package id carried in the response.
        WorldTVApiClient.checkKillSwitch(this).observe(this, new Observer<StateData<KillSwitchResponse>>() {
            @Override
            public void onChanged(StateData<KillSwitchResponse> state) {
                switch (state.getStatus()) {
                    case SUCCESS:
                        new KillSwitchDialog(state.getData().getPackageId()).show(TabsActivity.this);
                        break;

                    case ERROR:
                        Log.e(TAG, "onChanged: ", state.getError());
                        break;
                }
            }
        });

        multiBanner = findViewById(R.id.multi_banner);
        // The banner observes the lifecycle only when it may be shown; otherwise it is hidden, and
        // either way it gets the activity reference.
        if (PreferenceUtil.getInstance(this).canShowBanner()) {
            multiBanner.setVisibility(View.VISIBLE);
            getLifecycle().addObserver(multiBanner);
        } else {
            multiBanner.setVisibility(View.GONE);
        }
        multiBanner.setActivity(this);

        Util.checkFullscreen(this, this);
    }

    @Override
    public void onMobileAdsInitialized() {
        Log.d(TAG, "onMobileAdsInitialized: ");
        // Banner rotation is configured from remote config once the ads SDK reports it is ready.
        BannerSwitcher.getInstance().initConfig(this, FirebaseRemoteConfigUtil.getInstance());
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Hides the banner on every resume while pro; this path never shows it again.
        if (PreferenceUtil.getInstance(this).isProVersion()) {
            if(multiBanner != null) {
                multiBanner.setVisibility(View.GONE);
            }
        }

        Util.checkFullscreen(this, this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d(TAG, "onTouchEvent: ");
        return super.onTouchEvent(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on each start, so the listener is in place whenever the activity is visible.
        App.setOnProVersionChangedListener(onProVersionChangedListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so the pro listener can hide the buy item after the menu exists; before this runs
        // the field is null.
        optionsMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        getMenuInflater().inflate(R.menu.menu_search, menu);

        getMenuInflater().inflate(R.menu.menu_load, menu);

        // Three menu resources are inflated into one menu; the buy item is hidden up front when
        // the stored flag already says pro.
        if (PreferenceUtil.getInstance(this).isProVersion(true)) {
            menu.findItem(R.id.action_buy_pro_version).setVisible(false);
        }

        // Search comes from the inflated menu but is always hidden on this screen.
        menu.findItem(R.id.action_search).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item id goes to Util.handleMenuClick before the default handling runs.
        Util.handleMenuClick(this, item.getItemId());

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back finishes this activity directly instead of running the inherited back handling.
        finish();
    }
}
