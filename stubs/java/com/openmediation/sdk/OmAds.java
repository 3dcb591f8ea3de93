// Stand-in for the OpenMediation ad mediation SDK (not served): a network with fill. init reports
// success on the main looper, then the ad types asked for load and report themselves available.
package com.openmediation.sdk;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.openmediation.sdk.core.OmManager;
import com.openmediation.sdk.interstitial.InterstitialAd;
import com.openmediation.sdk.utils.error.Error;
import com.openmediation.sdk.video.RewardedVideoAd;

public class OmAds {
    public enum AD_TYPE { REWARDED_VIDEO, INTERSTITIAL }

    static boolean logEnable;

    public static void setLogEnable(boolean enable) {
        logEnable = enable;
    }

    public static boolean isInit() {
        return OmManager.getInstance().isInit();
    }

    public static void init(Activity activity, String appKey, String channel, InitCallback callback, AD_TYPE... preload) {
        StandIn.main().post(() -> {
            if (TextUtils.isEmpty(appKey)) {
                if (callback != null) callback.onError(new Error(111, "empty app key"));
                return;
            }
            OmManager.getInstance().setInit(true);
            if (logEnable) Log.d("OmAds", "init " + appKey + " channel " + channel);
            if (callback != null) callback.onSuccess();
            for (AD_TYPE type : preload) {
                if (type == AD_TYPE.REWARDED_VIDEO) RewardedVideoAd.loadAd();
                else InterstitialAd.loadAd();
            }
        });
    }
}
