/*
 * Counts a timeout down once per second by reposting itself on the ad view, starting from the
 * data's timeout value. Each run decrements the count and refreshes the top bar unless paused.
 * When the count is zero or below, it calls onTimedOut instead of rescheduling. stop() only sets a
 * flag, so a callback already posted returns at once.
 */
package ru.raltevio.android;

/**
 * Таймер для показа размера таймаута
 */
class RalteVioTimer implements Runnable {
    
    private static final String TAG = RalteVioTimer.class.getSimpleName();
    private static final boolean LOCAL_LOGV = false;

    private int mTimeLeft = -1;
    private final RalteVioView mAdView;
    private final RalteVioData mAdsData;

    private boolean isPaused;

    private boolean mIsStopped;

    public RalteVioTimer(RalteVioView adView, RalteVioData adsData) {
        mAdView = adView;
        mAdsData = adsData;
        mTimeLeft = mAdsData.getTimeOut();
    }

    void start() {
        tick();
    }

    private void tick() {
        mAdView.postDelayed(this, 1000);
    }

    void stop() {
        mIsStopped = true;
    }
    
    public void setPaused(boolean val) {
        isPaused = val;
    }
    
    public int getTimeLeft() {
        return mTimeLeft;
    }

    @Override
    public void run() {
        if (mIsStopped) {
            return;
        }
        // While paused the count is frozen but ticks keep being posted, so unpausing needs no
        // restart.
        if (!isPaused) {
            mTimeLeft--;
            mAdView.updateTopBar();
        }
        if (mTimeLeft > 0) {
            tick();
        } else {
            mAdView.onTimedOut();
        }

    }

}
