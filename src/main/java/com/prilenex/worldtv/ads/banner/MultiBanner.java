/*
 * A vertical banner slot that shows whichever banner view BannerSwitcher hands it, with optional
 * padding strips and a close button. As a lifecycle observer it binds itself to the switcher on
 * each start once the switcher has posted true. It then runs a repeating timer that asks for the
 * next banner, and on stop it removes its banner and cancels the timer. Closing through the button
 * or a banner click stores a closed flag in PreferenceUtil, hides the view and blocks any later
 * attachBanner; without setActivity the system toolbar is left as it is.
 */
package com.prilenex.worldtv.ads.banner;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.prilenex.worldtv.R;
import com.prilenex.worldtv.ads.banner.loaders.AbsBannerLoader;
import com.prilenex.worldtv.util.PreferenceUtil;
import com.prilenex.worldtv.util.Util;

/**
 * A MultiBanner attaches a bannerView to itself. All changes to the banner are performed here.
 * A MultiBanner binds itself via bindMultiBannerView and requests the next banner via requestBannerChange.
 *
 */
public class MultiBanner extends LinearLayout implements MultiBannerInterface, DefaultLifecycleObserver {
    private static final String TAG = "MultiBanner";
    /**
     * Set in onStop and cleared by startBannerRotation; a rotation tick that sees it set stops
     * rescheduling itself.
     */
    private boolean stopped = false;
    /**
     * Keeps startBannerRotation from posting a second timer while one is running; onStop clears
     * it.
     */
    private boolean rotationStarted = false;
    /**
     * Once setCustomPadding has run, padding from the switcher config is ignored.
     */
    private boolean customPaddingOn = false;
    /**
     * True only in fullscreen banner mode, where attachBanner shows the close button.
     */
    private boolean closeBtnVisible = false;

    private LinearLayout bannerContainer;
    private Handler handler;
    /**
     * The banner currently in bannerContainer, or null; attachBanner compares against it to skip
     * re-adding the same view.
     */
    View bannerView;
    private View topPadding;
    private View bottomPadding;
    ImageButton closeAdBtn;
    /**
     * Random number from 1 to 999, used only to tell instances apart in the log.
     */
    int id;
    Activity mActivity;

    public MultiBanner(Context context) {
        super(context);
        init(context);
    }

    public MultiBanner(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MultiBanner(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public MultiBanner(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Every constructor runs this, so each instance inflates the layout, registers the switcher's
     * click listener and reads the closed flag.
     */
    public void init(Context context) {
        inflate(context, R.layout.multibanner, this);
        LinearLayout ll = findViewById(R.id.banner_parent);
        // In fullscreen mode the close button may be shown; otherwise the banner parent's top
        // margin is zeroed, and a failed cast of its layout params is only logged.
        if (Util.bannerFullscreenOn(context)) {
            closeBtnVisible = true;
        } else
        {
            try {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) ll.getLayoutParams();
                lp.topMargin = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        bannerContainer = findViewById(R.id.banner_container);
        setClipChildren(false);
        closeAdBtn = findViewById(R.id.close_ad);
        closeAdBtn.setVisibility(View.GONE);

        topPadding = findViewById(R.id.top_padding);
        bottomPadding = findViewById(R.id.bottom_padding);
        // The padding strips stay hidden until a non-null banner is attached.
        showPadding(false);
        closeAdBtn.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideBannerAndLeaveFullscreen();
                    }
                }
        );

        setOrientation(LinearLayout.VERTICAL);
        bannerContainer.setBackgroundColor(ContextCompat.getColor(context, android.R.color.darker_gray));
        ll.setBackgroundColor(ContextCompat.getColor(context, android.R.color.darker_gray));
        // The switcher keeps one listener for all loaders, so each new MultiBanner replaces the
        // previous instance's listener, and a banner click then closes the most recently created
        // view.
        BannerSwitcher.getInstance().setOnBannerClickListener(new AbsBannerLoader.OnBannerClickListener() {
            @Override
            public void onBannerClicked() {
                hideBannerAndLeaveFullscreen();
            }
        });

        // A banner closed earlier stays closed: the persisted flag hides a new instance right
        // away.
        if (PreferenceUtil.getInstance(context).bannerBottomClosed()) {
            hideBannerAndLeaveFullscreen();
        }

        // Math.random() lies in [0, 1), so the product plus 1 lies in [1, 1000) and the cast gives
        // 1 to 999; for example, 0.5 gives 500.5, then 500.
        id = (int) (Math.random() * 999 + 1);
        Log.d(TAG, id + ": init: ");

        // Bound to the looper of the thread that constructs the view; the rotation runnable runs
        // there.
        handler = new Handler();
    }

    private void hideBannerAndLeaveFullscreen() {
        try {
            Log.d(TAG, "onBannerClicked: ");
            // The flag is stored first, so attachBanner refuses new banners even if hiding the
            // view or restoring the toolbar then throws.
            PreferenceUtil.getInstance(getContext()).setBannerBottomClosed(true);
            setVisibility(View.GONE);
            if (mActivity != null) {
                Util.showSystemToolbar(mActivity);
            }
        } catch (Exception e) {
            Log.e(TAG, "onBannerClicked: ", e);
        }
    }

    private void showPadding(boolean visible) {
        topPadding.setVisibility(visible ? View.VISIBLE : View.GONE);
        bottomPadding.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setActivity(Activity mActivity) {
        this.mActivity = mActivity;
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        // A newly active observer receives the current value, so once the switcher is initialized
        // each start binds this view again. The previous start's observer is removed first.
        BannerSwitcher.getInstance().getInitializedLd().removeObservers(owner);
        BannerSwitcher.getInstance().getInitializedLd().observe(owner,  new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean b) {
                bind();
            }
        });
        // Turning off clipping on the parent lets this view's content draw past its bounds; other
        // parent types are only logged.
        ViewParent parent = getParent();
        if (parent instanceof ConstraintLayout) {
            ((ConstraintLayout) parent).setClipChildren(false);
        }
        else if (parent instanceof LinearLayout) {
            ((LinearLayout) parent).setClipChildren(false);
        }
        else {
            Log.e(TAG, "init: parent is not a ConstraintLayout or LinearLayout: " + parent);
        }

    }


    /**
     * Posts a runnable that asks the switcher for the next banner every delay milliseconds and
     * reposts itself. The delay is read once, so a later config change only takes effect at the
     * next start, and calls made while a rotation runs are ignored.
     */
    @Override
    public void startBannerRotation() {
        if (rotationStarted) return;
        rotationStarted = true;
        stopped = false;
        final long delay = BannerSwitcher.getInstance().delayMillis();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (stopped)
                {
                    Log.w(TAG, "run: stopped");
                    return;
                }
                // The switcher ignores this if another view has been bound since, but the timer
                // keeps running until onStop.
                BannerSwitcher.getInstance().requestBannerChange(MultiBanner.this);
                handler.postDelayed(this, delay);
            }
        }, delay);
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {

    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {

    }

    @Override
    public void setPadding(int top, int bottom) {
        // Custom padding takes precedence over the config values passed in by bindMultiBannerView.
        if (customPaddingOn) return;
        // Each strip is 1 px wide and as tall as the dp value converted to pixels.
        topPadding.setLayoutParams(new LinearLayout.LayoutParams(1, dpToPixels(top)));
        bottomPadding.setLayoutParams(new LinearLayout.LayoutParams(1, dpToPixels(bottom)));

    }

    public void setCustomPadding(int top, int bottom) {
        customPaddingOn = true;
        topPadding.setLayoutParams(new LinearLayout.LayoutParams(1, dpToPixels(top)));
        bottomPadding.setLayoutParams(new LinearLayout.LayoutParams(1, dpToPixels(bottom)));
    }

    public void setBackgroundColor(Context context, int colorResId) {
        setBackgroundColor(ContextCompat.getColor(context, colorResId));
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        // Removing the banner frees it for another view's bind; passing null to
        // removeCallbacksAndMessages cancels every pending rotation tick on this handler.
        detachBanner();
        stopped = true;
        // allow the rotation to start again on the next bind
        rotationStarted = false;
        handler.removeCallbacksAndMessages(null);

    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {

    }

    private void bind() {
        Log.d(TAG, id +  ": bind: ");
        BannerSwitcher.getInstance().bindMultiBannerView(this);
    }


    @Override
    public void detachBanner() {
        if (bannerView != null) {
            Log.d(TAG, id + ": detachBanner: ");
            bannerContainer.removeView(bannerView);
            bannerView = null;
            closeAdBtn.setVisibility(GONE);
        }

    }

    /**
     * Attaching the banner already shown does nothing, so binding the same view again leaves the
     * layout untouched, and nothing is attached once the closed flag is stored. Otherwise the old
     * banner is removed and the new one added; a null banner leaves the container empty and hides
     * the padding strips.
     */
    @Override
    public void attachBanner(final View bannerView) {
        if (bannerView != null && bannerView == this.bannerView    )
            return;

        if (PreferenceUtil.getInstance(getContext()).bannerBottomClosed()) {
            return;
        }

        Log.d(TAG, id + ": attachBanner: ");
        detachBanner();

        this.bannerView = bannerView;
        if (bannerView != null) {
            bannerContainer.addView(bannerView);
            // The close button appears only in fullscreen mode and is hidden again by
            // detachBanner.
            if (closeBtnVisible) {
                closeAdBtn.setVisibility(VISIBLE);
            }
        }

        showPadding(bannerView != null);

    }


    /**
     * Converts using the display density, so the same dp value gives more pixels on denser
     * screens.
     */
    private int dpToPixels(float dp) {
        final float scale = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel, e.g. 10.3 dp at density 2.0 gives round(20.6) = 21.
        return Math.round(dp * scale);
    }


}
