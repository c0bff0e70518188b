package com.brivovio.dalevida.component;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.util.Timer;
import java.util.TimerTask;

public class PageSlider extends ViewPager {

    private Timer timer;

    public PageSlider(Context context) {
        super(context);
    }

    public PageSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Advances one page per period, starting after one full period. For example, 5 seconds gives
     * 5000 ms. Each call replaces the Timer of the one before.
     */
    public void initSlider(int seconds) {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new RemindTask(), seconds * 1000, seconds * 1000);
    }

    /**
     * The slider stops with the screen that shows it.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (timer != null) {
            timer.cancel();
        }
        super.onDetachedFromWindow();
    }

    private class RemindTask extends TimerTask {
        @Override
        public void run() {

            // Requires the pager's context to be an Activity. The page change is posted to its UI
            // thread because run executes on the timer thread.
            Activity activity = (Activity) getContext();

            final int slides = getAdapter().getCount();

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Wraps past the last slide: with 3 slides, page 2 goes to 0.
                    int page = (getCurrentItem() + 1) % slides;
                    setCurrentItem(page);
                }
            });
        }
    }
}
