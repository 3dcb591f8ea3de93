// Stand-in for the OpenMediation ad mediation SDK (not served): an interstitial network with fill.
// A load reports available on the main looper; a show reports shown, then closed, and loads the next.
package com.openmediation.sdk.interstitial;

import com.openmediation.sdk.StandIn;
import com.openmediation.sdk.utils.error.Error;
import com.openmediation.sdk.utils.model.Scene;

public class InterstitialAd {
    private static InterstitialAdListener listener;
    private static boolean ready;

    public static void setAdListener(InterstitialAdListener l) {
        listener = l;
    }

    public static boolean isReady() {
        return ready;
    }

    public static void loadAd() {
        StandIn.main().post(() -> {
            ready = true;
            if (listener != null) listener.onInterstitialAdAvailabilityChanged(true);
        });
    }

    public static void showAd() {
        Scene scene = new Scene("default");
        StandIn.main().post(() -> {
            if (listener == null) return;
            if (!ready) {
                listener.onInterstitialAdShowFailed(scene, new Error(501, "no interstitial ad ready"));
                return;
            }
            ready = false;
            listener.onInterstitialAdShowed(scene);
            listener.onInterstitialAdClosed(scene);
            loadAd();
        });
    }
}
