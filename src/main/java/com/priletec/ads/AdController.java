package com.priletec.ads;

import android.app.Activity;

/**
 * The ad mediation as app.ads.core.AdManager calls it. AdsManager is the one implementation; the
 * listeners here are fed from the ad state changes BaseAdsEvent reports.
 */
public interface AdController {

    /**
     * Every caller gets the AdsManager instance.
     */
    static AdController instance() {
        return AdsManager.instance();
    }

    /**
     * The listener receives either onInitSucceed or onFailed.
     */
    void init(Activity activity, boolean enableSplash, boolean debug, MediationListener listener);

    void setRewardVideoStateStateListener(RewardVideoStateStateListener listener);

    boolean hasInterstitial(Activity activity);

    boolean hasRewardVideo(Activity activity);

    boolean hasSplashAd();

    void loadSplash();

    void setSplashListener(SplashListener listener);

    /**
     * The outcome arrives through listener as closed or failed.
     */
    void showInterstitial(Activity activity, VideoAdListener listener);

    void showRewardVideo(Activity activity, VideoAdListener listener);

    /**
     * Paired with hasSplashAd, loadSplash and setSplashListener.
     */
    void showSplashAd(Activity activity, boolean fullScreen);

    interface MediationListener {
        void onInitSucceed();

        void onFailed(String reason);
    }

    interface SplashListener {
        void onAdLoad();

        void onAdOpen();

        void onAdClick();

        void onSplashImpression();

        void onFailed(String error);
    }

    interface RewardVideoStateStateListener {
        void onLoaded();

        void onFailed(String reason);
    }

    /**
     * Outcome of one interstitial or rewarded video show: closed (rewarded only when a rewarded
     * video was watched to the end) or failed.
     */
    interface VideoAdListener {
        /**
         * rewarded is true only when a rewarded video was watched to the end.
         */
        void onAdClosed(boolean rewarded);

        void onAdFailed(String error);
    }
}
