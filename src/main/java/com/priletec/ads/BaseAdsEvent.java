/*
 * Wraps the OpenMediation SDK for one app and turns its ad callbacks into state strings, analytics
 * events and engine messages. initAds reads ad and tracking keys from the manifest, records user
 * properties and an init timestamp, then calls OmAds.init for rewarded video and interstitial. On
 * success it may load a splash ad and installs the interstitial and rewarded listeners, which
 * route SDK events into the public on* methods. Those methods notify the optional
 * AdsStateChangeListener and, for many events, log to Analytics and forward a message through
 * AdsCallbackCenter. The weak Activity reference, debug flag, tokens, timestamps and reward flag
 * are shared through public fields that initAds sets before anything else reads them.
 */
package com.priletec.ads;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.openmediation.sdk.InitCallback;
import com.openmediation.sdk.OmAds;
import com.openmediation.sdk.core.OmManager;
import com.openmediation.sdk.interstitial.InterstitialAd;
import com.openmediation.sdk.interstitial.InterstitialAdListener;
import com.openmediation.sdk.splash.SplashAd;
import com.openmediation.sdk.splash.SplashAdListener;
import com.openmediation.sdk.utils.error.Error;
import com.openmediation.sdk.utils.model.Scene;
import com.openmediation.sdk.video.RewardedVideoAd;
import com.openmediation.sdk.video.RewardedVideoListener;
import com.priletec.analytics.Analytics;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseAdsEvent {
    /**
     * Set from the manifest key om_banner_id each time initAds runs.
     */
    public String mBannerId;
    /**
     * Weak so the Activity can still be collected; get() may then return null, and that value is
     * passed straight on to AdsPrefers and onFirstDayAdsShowAdjust.
     */
    public WeakReference<Activity> mRefAct;
    /**
     * Kept so hasRewardVideo and hasInterstitial can re-run initAds with the same splash setting.
     */
    public boolean mIsEnableSplash;
    /**
     * Selects the log level in log and is reused when hasRewardVideo or hasInterstitial re-run
     * initAds.
     */
    public boolean mDebug;
    /**
     * Reset to false when a rewarded video starts and set true when the reward is granted; the
     * close callback reads it to choose between onRewardVideoComplete and onRewardVideoClose.
     */
    public  boolean isCompleteRewardVideo;
    public  AdsStateChangeListener mAdsStateChangeListener;//用作广告状态回调
    /**
     * Receives state names such as INIT_SUCCEED or REWARD_COMPLETE; errorMsg is an empty string
     * for events that carry no error.
     */
    public interface AdsStateChangeListener{
         void onAdsStateChange(String state, String errorMsg);
    }

    /**
     * Replaces any earlier listener; passing null silences notifications, since every notifying
     * method checks for null first.
     */
    public void setAdsStateChangeListener(AdsStateChangeListener listener){
        mAdsStateChangeListener = listener;
    }

    /**
     * Forwards the given value through the same AdsCallbackCenter.sendGoogleId call that initAdsId
     * uses for a non-empty advertising id.
     */
    public void getDeviceID(String value){
        log("获取到的设备id" + value);
        AdsCallbackCenter.sendGoogleId(value);
    }

    //广告展示 Adjust token
    public  String  interstitialAdjustToken;
    /**
     * Like the other tokens here, filled from the manifest in initAds; the rewarded, banner,
     * interstitial, first-day and retention paths only log a reminder when their token is empty.
     */
    public  String  rewardVideoAdjustToken;
    public  String  splashAdjustToken;
    public  String  bannerAdjustToken;
    public  String  nativeAdjustToken;
    public  String  firstAdjustToken;
    public  String  remainAdjustToken;
    /**
     * Wall-clock milliseconds stamped by initAdsConfigEvent and subtracted in onInitAdsEvent.
     */
    public double startInitAdsTime;
    /**
     * Wall-clock milliseconds stamped by loadSplashAdAd and subtracted in onSplashAdLoadSuccess.
     */
    public double startRequestSplashTime;



    /**
     * Sets two groups of user properties: the lambda fills the ads user properties whenever
     * getGAID delivers a value, while the common IMEI property is set directly in this method.
     */
    private void initAdsId(final Activity activity, final boolean debug) {
        Analytics.instance().getGAID(activity, value -> {
                // Falls back to "000" when the id is null or empty; TextUtils.isEmpty covers both,
                // and only a real id is sent on to AdsCallbackCenter.
                String gaid = "000";
                if(!TextUtils.isEmpty(value))
                {
                    log("广告id：" + value);
                    gaid = value;
                    AdsCallbackCenter.sendGoogleId(value);
                }

                //广告用户信息
                JSONObject properties = new JSONObject() ;
                try {
                    properties.put("KKID", gaid);
                    properties.put("debug_user", debug);
                    properties.put("kk_packagename", AppUtils.getPackageName(activity));
                    // getIMEI returns an empty string on any failure, so the property is then
                    // stored as "".
                    properties.put("IMEI", getIMEI(activity));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                Analytics.instance().setThinkingDataAdsUserProperty(properties);
        });

        log("imei = " + getIMEI(activity));
        //公共用户信息
        JSONObject properties = new JSONObject() ;
        try {
            properties.put("IMEI", getIMEI(activity));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        Analytics.instance().setThinkingDataUserProperty(properties);
    }

    /**
     * Any exception, such as a denied phone-state permission or a failed reflective lookup, is
     * swallowed and the empty starting value is returned.
     */
    @SuppressLint("MissingPermission")
    private String getIMEI(Activity activity) {
        String ret = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) activity
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Chooses the lookup by API level, with O (26) as the dividing line.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
                // getImei exists from API 26 on; earlier devices give the IMEI through getDeviceId
                // below.
                Method method = telephonyManager.getClass().getMethod("getImei");
                ret = (String)method.invoke(telephonyManager);
            }
            else
            {
                ret = telephonyManager.getDeviceId();
            }
        }
        catch (Exception e){

        }
        return ret;
    }

    /**
     * Only asks for READ_PHONE_STATE on API 23 and later, where runtime permissions exist, and
     * only when it is not yet granted; the result arrives at the Activity under request code 0.
     */
    private void onRequestImei(Activity activity)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
            }
        }
    }

    //添加虚拟方法让其他包可以重写的到调用
    public void onInterstitialClick(){
        
    }
    /**
     * Empty hook; showInterstitial calls it on the caller's thread before posting the show to the
     * UI thread.
     */
    public void onInterstitialTrigger(){

    }
    /**
     * Empty hook, called from the rewarded listener's click callback.
     */
    public void onRewardVideoClick(){

    }
    /**
     * Empty hook, called at the start of showRewardVideo before the show is posted.
     */
    public void onRewardVideoTrigger(){

    }
    /**
     * Receives an empty string when the SDK reported the failure with a null Error.
     */
    public void onRewardVideoPlayFailed(String error){
        if (mAdsStateChangeListener!=null) {
            mAdsStateChangeListener.onAdsStateChange("REWARD_PLAY_ERROR", error);
        }
    }

    /**
     * Must run before the show and has-* methods; the SDK part finishes asynchronously in the
     * InitCallback below.
     */
    public void initAds(final Activity activity, final boolean isEnable, final boolean debug)
    {
        mRefAct = new WeakReference<>(activity);
        mDebug = debug;
        mIsEnableSplash = isEnable;
        mBannerId = AppUtils.readValueFromManifestToString(activity, "om_banner_id");

        interstitialAdjustToken = AppUtils.readValueFromManifestToString(activity, "in_im");
        rewardVideoAdjustToken = AppUtils.readValueFromManifestToString(activity, "re_im");
        splashAdjustToken = AppUtils.readValueFromManifestToString(activity, "sp_im");
        bannerAdjustToken = AppUtils.readValueFromManifestToString(activity, "ba_im");
        nativeAdjustToken = AppUtils.readValueFromManifestToString(activity, "na_im");
        firstAdjustToken = AppUtils.readValueFromManifestToString(activity, "first_im");
        remainAdjustToken =AppUtils.readValueFromManifestToString(activity, "remain");
        // Runs before the app id check, so the INIT_FAIL event that onInitFail logs comes after
        // initThinkingData.
        Analytics.instance().initThinkingData(activity);

        String appID = AppUtils.readValueFromManifestToString(activity, "om_app_id");
        // A null or empty app id stops here: the SDK is not initialized, no INIT_ADS event is sent
        // and startInitAdsTime stays unchanged.
        if(TextUtils.isEmpty(appID)) {
            log("初始化AdTiming时，广告位id位非法，初始化失败");
            onInitFail("初始化AdTiming时，广告位id位非法，初始化失败");
            return;
        }

        initAdsId(activity, debug);
        // Stamps startInitAdsTime before OmAds.init, so the duration reported on success covers
        // the whole SDK init.
        initAdsConfigEvent();
        String channel = AppUtils.readValueFromManifestToString(activity, "CHANNEL_NAME");
        String buildType = AppUtils.readValueFromManifestToString(activity, "VERSION_TYPE");
        // SDK logging is enabled only for the exact value "debug"; the null check keeps a missing
        // key from throwing.
        if (buildType != null && buildType.equals("debug")) {
            OmAds.setLogEnable(true);
        }
        log("当前channel == " + channel + " model = " + buildType);
        // Only rewarded video and interstitial are passed as preload types; the splash is loaded
        // separately on success.
        OmAds.init(activity, appID,  channel, new InitCallback() {

            @Override
            public void onSuccess() {
                // INIT_SUCCEED is reported before the splash load starts and before either
                // listener is installed.
                onInitAdsEvent();
                if(isEnable) {
                    loadSplashAdAd();
                }
                setVideoListener();
                setInterstitialListener();
            }

            @Override
            public void onError(Error error) {
                // Failure is passed to onInitFail as the Error's string form.
                onInitFail(error.toString());
            }
        }, OmAds.AD_TYPE.REWARDED_VIDEO, OmAds.AD_TYPE.INTERSTITIAL);
    }

    /**
     * Routes interstitial callbacks to the on* methods; an availability change to false is
     * ignored, and a show failure is reported through onInterstitialLoadedFailed as
     * INTERSTITIAL_FAILED.
     */
    private void setInterstitialListener(){
        InterstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialAdAvailabilityChanged(boolean isAvailable) {
                log("onInterstitialAdAvailabilityChanged" + isAvailable);
                if(isAvailable){
                    onInterstitialLoaded();
                }
            }

            @Override
            public void onInterstitialAdClicked(Scene scene) {
                log("onInterstitialAdClicked " + scene.toString());
                onInterstitialClick();

            }

            @Override
            public void onInterstitialAdClosed(Scene scene) {
                log("onInterstitialAdClosed " + scene.toString());
                onInterstitialClose();

            }

            @Override
            public void onInterstitialAdShowFailed(Scene scene, Error error) {
                String errorMsg = "";
                // A null Error leaves errorMsg as "" and skips the log line.
                if(error!=null){
                    errorMsg = error.toString();
                    log("onInterstitialAdShowFailed " + error.toString());
                }
                onInterstitialLoadedFailed(errorMsg);

            }

            @Override
            public void onInterstitialAdShowed(Scene scene) {
                log("onInterstitialAdShowed ");
                onInterstitialOpen();

            }
        });
    }
    /**
     * Routes rewarded-video callbacks to the on* methods, using isCompleteRewardVideo to tell a
     * rewarded close from an early close.
     */
    private void setVideoListener()
    {
        RewardedVideoAd.setAdListener(new RewardedVideoListener() {
            @Override
            public void onRewardedVideoAdShowed(Scene name) {
                log("onRewardedVideoAdShowed");
            }

            @Override
            public void onRewardedVideoAdStarted(Scene name) {
                // Clears any leftover flag from an earlier video, so a video closed before its
                // reward reports REWARD_CLOSE.
                isCompleteRewardVideo = false;
                onRewardVideoOpen();
            }

            @Override
            public void onRewardedVideoAdEnded(Scene name) {
                log("onRewardedVideoAdEnded");
            }

            @Override
            public void onRewardedVideoAdRewarded(Scene name) {
                // Only sets the flag; the reward is reported later, when the video closes.
                isCompleteRewardVideo = true;
            }

            @Override
            public void onRewardedVideoAdShowFailed(Scene name, Error error) {
                String errorMsg = "";
                if(error!=null){
                     errorMsg = error.toString();
                    log("onRewardedVideoAdShowFailed" + errorMsg);
                }
                onRewardVideoPlayFailed(errorMsg);
            }

            @Override
            public void onRewardedVideoAdClosed(Scene name) {
                log("onRewardedVideoAdClosed" + isCompleteRewardVideo);
                // Example: started, rewarded, then closed gives REWARD_COMPLETE; started and
                // closed with no reward callback gives REWARD_CLOSE.
                if(isCompleteRewardVideo)
                {
                    onRewardVideoComplete();
                }
                else
                {
                    onRewardVideoClose();

                }
             }

            @Override
            public void onRewardedVideoAvailabilityChanged(boolean isAvailable) {
                log("onRewardedVideoAvailabilityChanged" + isAvailable);
                // Only a change to available is reported as REWARD_LOADED.
                if(isAvailable){
                    onRewardVideoLoaded();
                }
            }

            @Override
            public void onRewardedVideoAdClicked(Scene name) {
                onRewardVideoClick();
            }
        });
    }
    /**
     * Marks the start of ad init for timing and announces INIT_ADS both to analytics and to the
     * engine.
     */
    private void initAdsConfigEvent()
    {
        startInitAdsTime = System.currentTimeMillis();
        Analytics.instance().logThinkingDataAdsEvent("INIT_ADS", null);
        AdsCallbackCenter.sendMessageToEngine("INIT_ADS");

    }
    /**
     * Runs from the InitCallback success path, publishes the stored realCountry to AdsManager,
     * then reports INIT_SUCCEED with its duration to the listener, analytics and the engine.
     */
    private void onInitAdsEvent()
    {
        // mRefAct.get() is null if the Activity has been collected; that null is passed to
        // AdsPrefers as is.
        String country = AdsPrefers.getStringByKey(mRefAct.get(), "realCountry");

        AdsManager.instance().setRealCountry(country);
        log("广告聚合/平台初始化成功　" + country);
        // Milliseconds since initAdsConfigEvent stamped startInitAdsTime; for example 2500 ms
        // becomes a duration of 2.5 seconds below.
        double time = (System.currentTimeMillis() - startInitAdsTime);
        JSONObject properties = new JSONObject();
        try {
            properties.put("duration", time / 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (mAdsStateChangeListener!=null) {
            mAdsStateChangeListener.onAdsStateChange("INIT_SUCCEED","");
        }
        Analytics.instance().logThinkingDataAdsEvent("INIT_SUCCEED", properties);
        AdsCallbackCenter.sendMessageToEngine("INIT_SUCCEED");

        //留存
        new Handler().postDelayed(()->{
            // Runs 8 seconds (8*1000 ms) after init success on the looper of the thread that
            // created the Handler; AdsPrefers.onRetentionEvent decides whether the retention token
            // is logged this time.
            if(TextUtils.isEmpty(remainAdjustToken)){
                log("请在清单文件中配置remain token,key=remain");
            }else {
                if(AdsPrefers.onRetentionEvent(mRefAct.get())){
                    Analytics.instance().logAdjustEvent(remainAdjustToken);
                }
            }
        },8*1000);
    }
    /**
     * Reports INIT_FAIL to the listener and to analytics with the error under errorCode; unlike
     * success, no message goes to the engine.
     */
    private void onInitFail(String error)
    {
        if (mAdsStateChangeListener!=null) {
            mAdsStateChangeListener.onAdsStateChange("INIT_FAIL", error);
        }
        JSONObject properties = new JSONObject();
        try {
            properties.put("errorCode", error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Analytics.instance().logThinkingDataAdsEvent("INIT_FAIL", properties);
    }
    /**
     * Shared by banner impression, rewarded completion and interstitial close;
     * AdsPrefers.onFirstDayEvent decides whether the first-day token is logged.
     */
    private void onFirstDayAdsShowAdjust(Context mContext){
        //是否第一天展示广告
        if(TextUtils.isEmpty(firstAdjustToken)){
            log("请在清单文件中配置first_im广告的展示Adjsut token,key=first_im");
        }else {
            if(AdsPrefers.onFirstDayEvent(mContext)){
                Analytics.instance().logAdjustEvent(firstAdjustToken);
            }
        }
    }
    //开屏广告埋点 事件定义:SPLASH_REQUEST SPLASH_LOADED SPLASH_FAILED SPLASH_IMPRESSION SPLASH_CLICK
    public void onSplashAdClick() {
        // A splash click goes to all three channels: listener, analytics and engine.
        if (mAdsStateChangeListener!=null) {
            mAdsStateChangeListener.onAdsStateChange("SPLASH_CLICK","");
        }
        Analytics.instance().logThinkingDataAdsEvent("SPLASH_CLICK",null);
        AdsCallbackCenter.sendMessageToEngine("SPLASH_CLICK");
    }
    //开屏广告埋点
    public void onSplashAdOpen() {
        // Only the listener hears of the splash being shown; nothing is logged or sent to the
        // engine.
        if (mAdsStateChangeListener!=null) {
            mAdsStateChangeListener.onAdsStateChange("SPLASH_OPEN","");
        }
    }
    //开屏广告埋点
    public void onSplashAdLoadFail(String error) {
        // Error text goes to the listener, to analytics as errorCode, and an error-free
        // SPLASH_FAILED goes to the engine.
        if (mAdsStateChangeListener!=null) {
            mAdsStateChangeListener.onAdsStateChange("SPLASH_FAILED",error);
        }

        JSONObject properties = new JSONObject();
        try {
            properties.put("errorCode", error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Analytics.instance().logThinkingDataAdsEvent("SPLASH_FAILED", properties);
        AdsCallbackCenter.sendMessageToEngine("SPLASH_FAILED");
    }
    //开屏广告埋点
    private void onSplashAdLoadSuccess() {
        // Only called when the SDK reports a load and SplashAd.isReady() is true.
        if (mAdsStateChangeListener!=null) {
            mAdsStateChangeListener.onAdsStateChange("SPLASH_LOADED","");
        }
        // Example: a request stamped at 10 000 ms that loads at 11 800 ms gives 1800 ms, stored as
        // loadTime 1.8 seconds.
        double time = (System.currentTimeMillis() - startRequestSplashTime);
        JSONObject properties = new JSONObject();
        try {
            properties.put("loadTime", time / 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        log("开屏广告加载成功,用时：" + time / 1000 + "秒");
        Analytics.instance().logThinkingDataAdsEvent("SPLASH_LOADED", properties);
        AdsCallbackCenter.sendMessageToEngine("SPLASH_LOADED");

    }
    //开屏广告埋点
    public void onSplashAdFinish() {
        // Called when the splash is dismissed, and that dismissal is what gets reported as
        // SPLASH_IMPRESSION.
        if (mAdsStateChangeListener!=null) {
            mAdsStateChangeListener.onAdsStateChange("SPLASH_IMPRESSION","");
        }
        Analytics.instance().logAdjustEvent(splashAdjustToken);
        Analytics.instance().logThinkingDataAdsEvent("SPLASH_IMPRESSION",null);
        AdsCallbackCenter.sendMessageToEngine("SPLASH_IMPRESSION");

        // Adds 1 to the splash_im_times user counter through setThinkingDataAdsUserAdd, counting
        // one per dismissed splash.
        JSONObject properties = new JSONObject();
        try {
            properties.put("splash_im_times", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Analytics.instance().setThinkingDataAdsUserAdd(properties);
    }
    /**
     * A banner click is sent to the engine and to analytics but not to the listener.
     */
    public void onBannerClick() {
        log("banner点击");
        AdsCallbackCenter.sendMessageToEngine("BANNER_CLICK");
        Analytics.instance().logThinkingDataAdsEvent("BANNER_CLICK",null);
    }
    /**
     * Called from outside this class; besides the state change it logs the banner token, the
     * first-day check, an engine message and one more banner_im_times.
     */
    public void onBannerImpression() {
        log("banner展示成功");
        if (mAdsStateChangeListener!=null) {
            mAdsStateChangeListener.onAdsStateChange("BANNER_IMPRESSION","");
        }
        if(TextUtils.isEmpty(bannerAdjustToken)) {
            log("请在清单文件中配置banner广告的展示Adjsut token,key=ba_im");
        }else {
            Analytics.instance().logAdjustEvent(bannerAdjustToken);
        }

        onFirstDayAdsShowAdjust(mRefAct.get());
        AdsCallbackCenter.sendMessageToEngine("BANNER_IMPRESSION");

        JSONObject properties = new JSONObject();
        try {
            properties.put("banner_im_times", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Analytics.instance().setThinkingDataAdsUserAdd(properties);
    }

    //banner 加载成功
    public void onBannerLoaded() {
        // Banner loads reach only the listener and the engine.
        log("banner加载成功");
        if (mAdsStateChangeListener!=null) {
            mAdsStateChangeListener.onAdsStateChange("BANNER_LOADED","");
        }
        AdsCallbackCenter.sendMessageToEngine("BANNER_LOADED");
    }

    //banner 加载失败
    public void onBannerLoadedFailed(String error) {
        // Error text is passed to the listener and to analytics; the engine message carries only
        // the state name.
        log("banner加载失败" + error);
        if (mAdsStateChangeListener!=null) {
            mAdsStateChangeListener.onAdsStateChange("BANNER_FAILED",error);
        }
        JSONObject properties = new JSONObject();
        try {
            properties.put("errorCode", error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AdsCallbackCenter.sendMessageToEngine("BANNER_FAILED");
        Analytics.instance().logThinkingDataAdsEvent("BANNER_FAILED", properties);
    }

    /**
     * 加载开屏广告
     */
    public void loadSplashAdAd()
    {
        // Stamps the request time and logs SPLASH_REQUEST before the listener is set and the load
        // starts.
        startRequestSplashTime = System.currentTimeMillis();
        Analytics.instance().logThinkingDataAdsEvent("SPLASH_REQUEST", null);
        // The listener is installed before loadAd, so callbacks from this load go to it.
        SplashAd.setSplashAdListener(new SplashAdListener() {
            @Override
            public void onSplashAdDismissed()
            {
                log("开屏广告完成");
                onSplashAdFinish();
            }

            @Override
            public void onSplashAdFailed(String error)
            {
                log("开屏加载失败" + error);
                onSplashAdLoadFail(error);
            }

            @Override
            public void onSplashAdShowFailed(String error) {
                // A show failure is only logged; neither the listener nor analytics hears of it.
                log("show开屏广告失败");
            }

            @Override
            public void onSplashAdLoad() {
                log("开屏加载成功");
                // A load callback while the ad is not ready produces no SPLASH_LOADED.
                if(SplashAd.isReady()){
                    onSplashAdLoadSuccess();
                }
            }

            @Override
            public void onSplashAdShowed() {
                log("开屏广告展示");
                onSplashAdOpen();
            }

            @Override
            public void onSplashAdClicked() {
                log("点击开屏广告");
                onSplashAdClick();
            }

            @Override
            public void onSplashAdTick(long millisUntilFinished)
            {
            }
        });

        // 3*1000 gives the splash load a 3 second timeout.
        SplashAd.setLoadTimeout(3*1000);
        SplashAd.loadAd();
    }
    /**
     * If the SDK is not initialized this re-runs initAds with the stored flags, then checks
     * readiness at once without waiting for the InitCallback.
     */
    public boolean hasRewardVideo (Activity activity)
    {
        if(!OmAds.isInit())
            initAds(activity, mIsEnableSplash, mDebug);
        return RewardedVideoAd.isReady();
    }
    /**
     * Asks OmManager directly and, unlike the two has-* methods around it, never starts init.
     */
    public boolean hasInitAds(){
        return OmManager.getInstance().isInit();
    }
    public boolean hasInterstitial(Activity activity)
    {
        // Same re-init as hasRewardVideo, with the stored splash and debug flags.
        if(!OmAds.isInit()) {
            initAds(activity, mIsEnableSplash, mDebug);
        }

        return InterstitialAd.isReady();
    }

    //显示激励视频回调
    public void onRewardVideoOpen() {
        // Driven by the SDK's video-started callback, not by the showed callback.
        if (mAdsStateChangeListener!=null) {
            mAdsStateChangeListener.onAdsStateChange("REWARD_OPEN","");
        }
    }

    //激励视频加载成功
    public void onRewardVideoLoaded() {
        if (mAdsStateChangeListener!=null) {
            mAdsStateChangeListener.onAdsStateChange("REWARD_LOADED","");
        }
    }
    //激励加载失败回调
    public  void onRewardVideoLoadedFailed(String error){
        if (mAdsStateChangeListener!=null) {
            mAdsStateChangeListener.onAdsStateChange("REWARD_FAILED",error);
        }
    }

    //激励视频获得奖励后关闭回调
    public void onRewardVideoComplete() {
        // Reached only when the reward callback came before close; also logs the rewarded token
        // and runs the first-day check.
        if (mAdsStateChangeListener!=null) {
            mAdsStateChangeListener.onAdsStateChange("REWARD_COMPLETE","");
        }
        if(TextUtils.isEmpty(rewardVideoAdjustToken)){
            log("请在清单文件中配置激励广告的展示Adjsut token, key=re_im");
        }else {
            Analytics.instance().logAdjustEvent( rewardVideoAdjustToken);
        }
        onFirstDayAdsShowAdjust(mRefAct.get());
    }

    //激励视频未获得奖励关闭回调
    public void onRewardVideoClose() {
        if (mAdsStateChangeListener!=null) {
            mAdsStateChangeListener.onAdsStateChange("REWARD_CLOSE","");
        }
    }
    //插屏广告被关闭回调
    public void onInterstitialClose() {
        // Besides the state change, logs the interstitial token and runs the first-day check.
        if (mAdsStateChangeListener!=null) {
            mAdsStateChangeListener.onAdsStateChange("INTERSTITIAL_CLOSE","");
        }
        if(TextUtils.isEmpty(interstitialAdjustToken)) {
            log("请在清单文件中配置插屏广告的展示Adjsut token,key=in_im");
        }else {
            Analytics.instance().logAdjustEvent(interstitialAdjustToken);
        }
        onFirstDayAdsShowAdjust(mRefAct.get());
    }
    //插屏广告展示回调
    public void onInterstitialOpen() {
        if (mAdsStateChangeListener!=null) {
            mAdsStateChangeListener.onAdsStateChange("INTERSTITIAL_OPEN","");
        }
    }
    //插屏广告加载成功回调
    public void onInterstitialLoaded() {
        if (mAdsStateChangeListener!=null) {
            mAdsStateChangeListener.onAdsStateChange("INTERSTITIAL_LOADED","");
        }
    }
    //插屏广告加载失败回调
    public void onInterstitialLoadedFailed(String error) {
        if (mAdsStateChangeListener!=null) {
            mAdsStateChangeListener.onAdsStateChange("INTERSTITIAL_FAILED",error);
        }
    }



    /**
     * The trigger hook runs on the calling thread; the show itself is posted to the Activity's UI
     * thread.
     */
    public void showInterstitial(final Activity activity)
    {
        onInterstitialTrigger();//在主线程外先调用出发，然后在主线程显示广告
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                InterstitialAd.showAd();
            }
        });


    }
    /**
     * A non-empty scene is attached under the placement key "DS" before showing that placement; a
     * null or empty scene uses the SDK's default placement.
     */
    public void showRewardVideo(final Activity activity, final String scene){
        onRewardVideoTrigger();
        activity.runOnUiThread(() -> {
            if(!TextUtils.isEmpty(scene)){
                RewardedVideoAd.setExtId("DS",scene);
                RewardedVideoAd.showAd("DS");
            }else {
                RewardedVideoAd.showAd();
            }
        });
    }
    /**
     * Same as passing a null scene, so the default placement is shown.
     */
    public void showRewardVideo(final Activity activity){
        showRewardVideo(activity,null);
    }

    /**
     * Debug mode uses error level so messages stand out; otherwise debug level is used, both under
     * the tag "Ads".
     */
    public void log(Object msg)
    {
        if(mDebug) Log.e("Ads", msg.toString());
        else
            Log.d("Ads", msg.toString());
    }
}
