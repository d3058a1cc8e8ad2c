package com.prilenex.worldtv.views;

import android.os.Handler;
import android.view.View;

/**
 * Shows a view and hides it again after a delay. Each call restarts the delay.
 */
public class HideViewTimeout {
    private final View view;
    private final Handler handler;
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            view.setVisibility(View.GONE);
        }
    };

    public HideViewTimeout(View view, Handler handler) {
        this.view = view;
        this.handler = handler;
    }

    public void hideDelayed(int ms) {
        handler.removeCallbacks(hideRunnable);
        view.setVisibility(View.VISIBLE);
        handler.postDelayed(hideRunnable, ms);
    }
}
