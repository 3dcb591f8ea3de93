/*
 * Bridges the OpenMediation ad SDK to the app through a lazily created singleton. It inherits ad
 * loading and event hooks from BaseAdsEvent and overrides them to forward each interstitial and
 * reward event name to the engine through AdsCallbackCenter and to analytics. It also exposes
 * AdController methods that hand one-shot results to caller listeners. Banners go into one reused
 * FrameLayout that is added to the activity content view, and splash ads are shown by starting
 * KKSplashActivity once SplashAd reports ready. A weak activity reference lets splash completion
 * or load failure finish that activity.
 */
package com.priletec.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.openmediation.sdk.banner.BannerAd;
import com.openmediation.sdk.banner.BannerAdListener;
import com.openmediation.sdk.core.OmManager;
import com.openmediation.sdk.splash.SplashAd;
import com.priletec.analytics.Analytics;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsManager extends BaseAdsEvent implements AdController {

    /**
     * Shared by both showBanner overloads and hideBanner; it is null until the first
     * showBanner(activity, isTop) call creates it.
     */
    public ViewGroup bannerContainer;
    /**
     * The banner most recently created by showBanner(activity, container); hideBanner destroys it
     * and sets this field to null.
     */
    public BannerAd bannerAd;
    /**
     * Filled by instance() on its first call and returned by every later call.
     */
    @SuppressLint("StaticFieldLeak")
    public static AdsManager instance;

    /**
     * The activity that splash finish or splash load failure closes; it is held weakly so this
     * long-lived singleton does not keep it alive after it is destroyed.
     */
    public WeakReference<Activity> mRefAct;
    public String mRealCountry;

    /**
     * Outside the countries that AppUtils.checkGDPRCountry reports, consent is taken as given and
     * true is returned. Inside them the SDK's stored consent is returned, and any exception from
     * the SDK counts as no consent.
     */
    public boolean getGDPRStatus() {
        if (AppUtils.checkGDPRCountry()) {
            try {
                return OmManager.getInstance().getGDPRConsent();
            } catch (Exception e) {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Listeners supplied through AdController; each may be null, and onAdsStateChange skips a null
     * one.
     */
    private MediationListener mediationListener;
    private SplashListener splashListener;
    private RewardVideoStateStateListener rewardVideoStateListener;
    /**
     * One-shot: showInterstitial or showRewardVideo sets it, and onAdsStateChange clears it after
     * the first close or failure, so a later event with no new show call reaches no listener.
     */
    private VideoAdListener videoAdListener;

    public AdsManager() {
        // AdController's listeners are fed from the ad state changes that BaseAdsEvent reports.
        setAdsStateChangeListener(this::onAdsStateChange);
    }

    /**
     * Maps state strings to listener calls. All three close states call onAdClosed, but only
     * REWARD_COMPLETE passes true. For example, REWARD_CLOSE or INTERSTITIAL_CLOSE gives
     * onAdClosed(false). A state string that matches no case is ignored.
     */
    private void onAdsStateChange(String state, String error) {
        switch (state) {
            case AdsState.INIT_SUCCEED: if (mediationListener != null) mediationListener.onInitSucceed(); break;
            case AdsState.INIT_FAIL: if (mediationListener != null) mediationListener.onFailed(error); break;
            case AdsState.SPLASH_LOADED: if (splashListener != null) splashListener.onAdLoad(); break;
            case AdsState.SPLASH_FAILED: if (splashListener != null) splashListener.onFailed(error); break;
            case AdsState.SPLASH_OPEN: if (splashListener != null) splashListener.onAdOpen(); break;
            case AdsState.SPLASH_CLICK: if (splashListener != null) splashListener.onAdClick(); break;
            case AdsState.SPLASH_SHOW: if (splashListener != null) splashListener.onSplashImpression(); break;
            case AdsState.REWARD_LOADED: if (rewardVideoStateListener != null) rewardVideoStateListener.onLoaded(); break;
            case AdsState.REWARD_FAILED: if (rewardVideoStateListener != null) rewardVideoStateListener.onFailed(error); break;
            case AdsState.REWARD_COMPLETE: case AdsState.REWARD_CLOSE: case AdsState.INTERSTITIAL_CLOSE:
                if (videoAdListener != null) videoAdListener.onAdClosed(AdsState.REWARD_COMPLETE.equals(state));
                videoAdListener = null;
                break;
            case AdsState.INTERSTITIAL_FAILED: case AdsState.REWARD_PLAY_ERROR:
                if (videoAdListener != null) videoAdListener.onAdFailed(error);
                videoAdListener = null;
                break;
        }
    }

    @Override
    public void init(Activity activity, boolean enableSplash, boolean debug, MediationListener listener) {
        // The listener is stored before initAds runs, so an init result reported during that call
        // already reaches it.
        mediationListener = listener;
        initAds(activity, enableSplash, debug);
    }

    @Override
    public void setRewardVideoStateStateListener(RewardVideoStateStateListener listener) {
        rewardVideoStateListener = listener;
    }

    @Override
    public void setSplashListener(SplashListener listener) {
        splashListener = listener;
    }

    @Override
    public boolean hasSplashAd() {
        // Delegates to isLoadSplashEnd, which asks the SDK's SplashAd directly.
        return isLoadSplashEnd();
    }

    @Override
    public void loadSplash() {
        loadSplashAdAd();
    }

    @Override
    public void showInterstitial(Activity activity, VideoAdListener listener) {
        // Replaces any previous listener before the show starts; a listener still waiting on an
        // earlier show gets no callback.
        videoAdListener = listener;
        showInterstitial(activity);
    }

    @Override
    public void showRewardVideo(Activity activity, VideoAdListener listener) {
        videoAdListener = listener;
        showRewardVideo(activity);
    }

    /**
     * Lazy singleton: the first call builds the manager, whose constructor wires the state
     * listener, and later calls return that same object.
     */
    public static AdsManager instance() {
        if (instance == null) {
            instance = new AdsManager();
        }
        return instance;
    }

    public void hideBanner() {
        // The banner is taken and cleared at the call, so a showBanner made before the post runs
        // keeps the fresh BannerAd it creates.
        BannerAd hidden = bannerAd;
        bannerAd = null;
        // Removal and destroy run as a task posted to the main looper, so they happen after this
        // method returns and on the UI thread, whichever thread calls hideBanner.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (bannerContainer != null) {
                bannerContainer.removeAllViews();
            }
            if (hidden != null) {
                hidden.destroy();
            }
        });
    }

    public void setRefAct(Activity activity) {
        mRefAct = new WeakReference<>(activity);
    }

    public void setRealCountry(String realCountry) {
        mRealCountry = realCountry;
    }

    public String getRealCountry() {
        return mRealCountry;
    }

    /**
     * After the base handling, finishes the activity from setRefAct if it is still alive; a
     * cleared or never-set reference does nothing.
     */
    @Override
    public void onSplashAdFinish() {
        super.onSplashAdFinish();
        if (mRefAct != null && mRefAct.get() != null) {
            mRefAct.get().finish();
        }
    }

    @Override
    public void onSplashAdClick() {
        super.onSplashAdClick();
    }

    @Override
    public void onSplashAdLoadFail(String error) {
        // A load failure closes the same activity that a finished splash does.
        super.onSplashAdLoadFail(error);
        if (mRefAct != null && mRefAct.get() != null) {
            mRefAct.get().finish();
        }
    }

    /**
     * Needs mBannerId from the base class, and an empty id only logs and returns. Each call builds
     * a new BannerAd, stores it in bannerAd and starts loading, and results come back through the
     * listener below.
     */
    public void showBanner(Activity activity, ViewGroup container) {
        if (TextUtils.isEmpty(mBannerId)) {
            log("banner id 不能为空");
            return;
        }
        bannerAd = new BannerAd(activity, mBannerId, new BannerAdListener() {
            @Override
            public void onAdReady(View view) {
                // The container is cleared so only this banner shows, and the view is centred
                // horizontally at wrap-content size. Layout errors are caught and logged, and
                // onBannerImpression is reported after the try in every case, including a null
                // container.
                onBannerLoaded();
                try {
                    if (container != null) {
                        container.removeAllViews();
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.gravity = Gravity.CENTER_HORIZONTAL;
                        view.setLayoutParams(lp);
                        container.addView(view);
                    }
                } catch (Exception e) {
                    log("banner"+e.getLocalizedMessage());
                }
                onBannerImpression();
            }

            @Override
            public void onAdFailed(String s) {
                onBannerLoadedFailed(s);
            }

            @Override
            public void onAdClicked() {
                onBannerClick();
            }
        });
        bannerAd.loadAd();
    }

    public void agreeGDPR(boolean isAgree) {
        OmManager.getInstance().setGDPRConsent(isAgree);
        Analytics.instance().setThinkingDataAdsUserProperty(new JSONObject() {{
            try {
                put("kk_gdpr_status", isAgree);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }});
    }

    public void showBanner(Activity activity,boolean isTop) {
        // isTop picks top or bottom gravity, and both are centred horizontally.
        if (bannerContainer == null) {
            // The container is created once and reused across activities; its parent is detached
            // below before it is added again. It is made with the application context so this
            // singleton does not hold the first activity.
            bannerContainer = new FrameLayout(activity.getApplicationContext());
        }

        ViewGroup.LayoutParams containerParam = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (isTop) {
            ((FrameLayout.LayoutParams) containerParam).gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        }else {
            ((FrameLayout.LayoutParams) containerParam).gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        }
        // Views must be attached on the UI thread. The container is first detached from any
        // earlier parent, because adding a view that already has a parent throws
        // IllegalStateException.
        activity.runOnUiThread(() -> {
            if (bannerContainer.getParent() != null) {
                ((ViewGroup) bannerContainer.getParent()).removeView(bannerContainer);
            }
            activity.addContentView(bannerContainer, containerParam);
            // Loads into the container through the other overload, which creates a fresh BannerAd.
            showBanner(activity, bannerContainer);
        });
    }

    @Override
    public void loadSplashAdAd() {
        super.loadSplashAdAd();
    }

    /**
     * A null activity or a splash ad that is not ready both log and return without showing
     * anything; otherwise KKSplashActivity starts with bottomAdTips passed along.
     */
    public void showSplashAd(Activity activity,boolean bottomAdTips) {
        if (activity == null) {
            log("当前activity不能为空");
            return;
        }

        if (!isLoadSplashEnd()) {
            log("splash广告尚未准备好");
            return;
        }

        KKSplashActivity.startKKSplashActivity(activity, bottomAdTips);
    }

    public boolean isLoadSplashEnd() {
        // Readiness comes from the SDK's static SplashAd state, not from any field here.
        return SplashAd.isReady();
    }

    public void onDestroy() {
    }

    /**
     * 插屏触发
     */
    @Override
    public void onInterstitialTrigger() {
        // Each interstitial and reward hook below follows one pattern: run the base handling, log,
        // send the event name to the engine, then log the same name as an analytics event.
        super.onInterstitialTrigger();
        log("插屏触发");
        AdsCallbackCenter.sendMessageToEngine("INTERSTITIAL_SHOW");
        Analytics.instance().logThinkingDataAdsEvent("INTERSTITIAL_SHOW", null);
    }

    /**
     * 插屏加载成功
     */
    @Override
    public void onInterstitialLoaded() {
        super.onInterstitialLoaded();
        log("插屏加载成功");
        AdsCallbackCenter.sendMessageToEngine("INTERSTITIAL_LOADED");
        Analytics.instance().logThinkingDataAdsEvent("INTERSTITIAL_LOADED", null);
    }

    /**
     * 插屏加载失败
     *
     * @param error 错误码
     */
    @Override
    public void onInterstitialLoadedFailed(String error) {
        super.onInterstitialLoadedFailed(error);
        log("插屏加载失败 " + error);
        // Failure hooks attach the error string under errorCode to the analytics event only; the
        // engine receives the bare event name.
        JSONObject jo = new JSONObject();
        try {
            jo.put("errorCode", error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AdsCallbackCenter.sendMessageToEngine("INTERSTITIAL_FAILED");
        Analytics.instance().logThinkingDataAdsEvent("INTERSTITIAL_FAILED", jo);
    }

    /**
     * 插屏打开
     */
    @Override
    public void onInterstitialOpen() {
        super.onInterstitialOpen();
        log("插屏打开");
        AdsCallbackCenter.sendMessageToEngine("INTERSTITIAL_OPEN");
        Analytics.instance().logThinkingDataAdsEvent("INTERSTITIAL_OPEN", null);
    }

    /**
     * 插屏关闭
     */
    @Override
    public void onInterstitialClose() {
        super.onInterstitialClose();
        log("插屏关闭");
        AdsCallbackCenter.sendMessageToEngine("INTERSTITIAL_CLOSE");
        Analytics.instance().logThinkingDataAdsEvent("INTERSTITIAL_CLOSE", null);
        // After each interstitial close, a count of 1 under inter_im_times is passed to the
        // analytics user-add call.
        JSONObject jo = new JSONObject();
        try {
            jo.put("inter_im_times", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Analytics.instance().setThinkingDataAdsUserAdd(jo);
    }

    /**
     * 插屏点击
     */
    @Override
    public void onInterstitialClick() {
        super.onInterstitialClick();
        log("插屏点击");
        AdsCallbackCenter.sendMessageToEngine("INTERSTITIAL_CLICK");
        Analytics.instance().logThinkingDataAdsEvent("INTERSTITIAL_CLICK", null);
    }

    /**
     * 激励广告加载成功
     */
    @Override
    public void onRewardVideoLoaded() {
        super.onRewardVideoLoaded();
        log("激励加载成功");
        AdsCallbackCenter.sendMessageToEngine("REWARD_LOADED");
        Analytics.instance().logThinkingDataAdsEvent("REWARD_LOADED", null);
    }

    /**
     * 激励广告加载失败
     *
     * @param error 错误码
     */
    @Override
    public void onRewardVideoLoadedFailed(String error) {
        super.onRewardVideoLoadedFailed(error);
        log("激励加载失败" + error);
        JSONObject jo = new JSONObject();
        try {
            jo.put("errorCode", error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AdsCallbackCenter.sendMessageToEngine("REWARD_FAILED");
        Analytics.instance().logThinkingDataAdsEvent("REWARD_FAILED", jo);
    }

    /**
     * 激励广告播放失败
     *
     * @param error 错误码
     */
    @Override
    public void onRewardVideoPlayFailed(String error) {
        super.onRewardVideoPlayFailed(error);
        log("激励广告播放失败" + error);
        JSONObject jo = new JSONObject();
        try {
            jo.put("errorCode", error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AdsCallbackCenter.sendMessageToEngine("REWARD_PLAY_ERROR");
        Analytics.instance().logThinkingDataAdsEvent("REWARD_PLAY_ERROR", jo);
    }

    /**
     * 激励广告触发
     */
    @Override
    public void onRewardVideoTrigger() {
        super.onRewardVideoTrigger();
        log("激励广告触发");
        AdsCallbackCenter.sendMessageToEngine("REWARD_SHOW");
        Analytics.instance().logThinkingDataAdsEvent("REWARD_SHOW", null);
    }

    /**
     * 激励广告播放
     */
    @Override
    public void onRewardVideoOpen() {
        super.onRewardVideoOpen();
        log("激励广告播放");
        AdsCallbackCenter.sendMessageToEngine("REWARD_OPEN");
        Analytics.instance().logThinkingDataAdsEvent("REWARD_OPEN", null);
    }

    /**
     * 激励广告点击
     */
    @Override
    public void onRewardVideoClick() {
        super.onRewardVideoClick();
        log("激励广告点击");
        AdsCallbackCenter.sendMessageToEngine("REWARD_CLICK");
        Analytics.instance().logThinkingDataAdsEvent("REWARD_CLICK", null);
    }

    /**
     * 激励广告关闭
     */
    @Override
    public void onRewardVideoClose() {
        super.onRewardVideoClose();
        log("激励广告中途关闭");
        // Sends REWARD_CLOSE with no counter; only onRewardVideoComplete sends REWARD_COMPLETE and
        // counts reward_im_times.
        AdsCallbackCenter.sendMessageToEngine("REWARD_CLOSE");
        Analytics.instance().logThinkingDataAdsEvent("REWARD_CLOSE", null);
    }

    /**
     * 激励广告播放完成 发放奖励
     */
    @Override
    public void onRewardVideoComplete() {
        super.onRewardVideoComplete();
        log("激励广告关闭－发放奖励");
        AdsCallbackCenter.sendMessageToEngine("REWARD_COMPLETE");
        Analytics.instance().logThinkingDataAdsEvent("REWARD_COMPLETE", null);
        // Passes a count of 1 under reward_im_times to the analytics user-add call, the reward
        // counterpart of inter_im_times.
        JSONObject jo = new JSONObject();
        try {
            jo.put("reward_im_times", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Analytics.instance().setThinkingDataAdsUserAdd(jo);
    }
}
