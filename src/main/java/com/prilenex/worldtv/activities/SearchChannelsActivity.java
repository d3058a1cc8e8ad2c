package com.prilenex.worldtv.activities;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import com.prilenex.worldtv.R;
import com.prilenex.worldtv.dialogs.ScanStreamsDialog;
import com.prilenex.worldtv.server.models.AppConfigData;
import com.prilenex.worldtv.tracking.FirebaseEvents;
import com.prilenex.worldtv.tracking.TrackEvent;
import com.prilenex.worldtv.util.AppTargetUtil;
import com.prilenex.worldtv.util.PreferenceUtil;

/**
 * Browses from the config's start URL, running the config's script after every page. A finished
 * page on one of the config's websites opens the scan dialog with that site's stream count.
 */
public class SearchChannelsActivity extends BaseActivity implements ScanStreamsDialog.OnEventListener {

    private static final String TAG = "SearchChannelsActivity";

    AppConfigData appConfigData;
    WebView webView;
    /**
     * The page the scan dialog was last opened for, so repeated finishes of one page open it once.
     */
    String scannedUrl;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_channels);

        appConfigData = (AppConfigData) getIntent().getSerializableExtra("app_config");

        if (getSupportActionBar() != null)
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, AppTargetUtil.getPrimaryResColor())));

        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(TAG, "onPageFinished: " + url);
                view.evaluateJavascript(appConfigData.getJs(), null);

                // The empty config MainActivity passes after a failed request has no websites.
                if (appConfigData.getWebsitesWithStreams() == null || url.equals(scannedUrl)) return;

                AppConfigData.WebsiteWithStreamsData websiteWithStreamsData = appConfigData.getWebsiteWithStreamData(url);
                if (websiteWithStreamsData != null) {
                    scannedUrl = url;
                    showScanStreamsDialog(websiteWithStreamsData.getChannelsCount());
                }
            }
        });

        webView.loadUrl(appConfigData.getStartUrl());
    }

    private void showScanStreamsDialog(int channelsCount) {
        FirebaseEvents.INSTANCE.trackEvent(this, channelsCount > 0 ? TrackEvent.DialogScanChannelsOpened : TrackEvent.DialogScanChannelsNothingFound);

        ScanStreamsDialog.create(channelsCount, this).show(this);
    }

    /**
     * This activity is the dialog's listener, so a dialog the system recreates finds it again.
     */
    @Override
    public void onSaveChannelsClicked() {
        FirebaseEvents.INSTANCE.trackEvent(this, TrackEvent.DialogScanChannelsSaveClicked);
        PreferenceUtil.getInstance(this).setChannelsScraped(true);
        // MainActivity now finds the channels scraped and loads the playlists.
        ActivityUtils.INSTANCE.goToMainActivity(this);
        finish();
    }

    // The dialog closes itself on go-back and on cancel.
    @Override
    public void onGoBackClicked() {
    }

    @Override
    public void onDismissed() {
    }
}
