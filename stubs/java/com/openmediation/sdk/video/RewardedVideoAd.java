// Stand-in for the OpenMediation ad mediation SDK (not served): a rewarded video network with fill.
// A load reports available on the main looper; a show reports shown, started, ended, rewarded,
// then closed, and loads the next.
package com.openmediation.sdk.video;

import com.openmediation.sdk.StandIn;
import com.openmediation.sdk.utils.error.Error;
import com.openmediation.sdk.utils.model.Scene;

import java.util.HashMap;
import java.util.Map;

public class RewardedVideoAd {
    private static RewardedVideoListener listener;
    private static boolean ready;
    private static final Map<String, String> extIds = new HashMap<>();

    public static void setAdListener(RewardedVideoListener l) {
        listener = l;
    }

    public static boolean isReady() {
        return ready;
    }

    public static void setExtId(String placement, String extId) {
        extIds.put(placement, extId);
    }

    public static void loadAd() {
        StandIn.main().post(() -> {
            ready = true;
            if (listener != null) listener.onRewardedVideoAvailabilityChanged(true);
        });
    }

    public static void showAd() {
        showAd("default");
    }

    public static void showAd(String placement) {
        Scene scene = new Scene(extIds.containsKey(placement) ? placement + ":" + extIds.get(placement) : placement);
        StandIn.main().post(() -> {
            if (listener == null) return;
            if (!ready) {
                listener.onRewardedVideoAdShowFailed(scene, new Error(501, "no rewarded video ready"));
                return;
            }
            ready = false;
            listener.onRewardedVideoAdShowed(scene);
            listener.onRewardedVideoAdStarted(scene);
            listener.onRewardedVideoAdEnded(scene);
            listener.onRewardedVideoAdRewarded(scene);
            listener.onRewardedVideoAdClosed(scene);
            loadAd();
        });
    }
}
