// Stand-in for the OpenMediation ad mediation SDK (not served): a splash network with fill. A load
// reports loaded on the main looper; a show puts the placeholder "Ad" view into the container,
// reports shown, and after the display time reports dismissed.
package com.openmediation.sdk.splash;

import android.view.View;
import android.view.ViewGroup;

import com.openmediation.sdk.StandIn;

public class SplashAd {
    public static final long DISPLAY_MS = 2000;
    private static SplashAdListener listener;
    private static boolean ready;
    private static int loadTimeout;

    public static void setSplashAdListener(SplashAdListener l) {
        listener = l;
    }

    public static void setLoadTimeout(int ms) {
        loadTimeout = ms;
    }

    public static boolean isReady() {
        return ready;
    }

    public static void loadAd() {
        StandIn.main().post(() -> {
            ready = true;
            if (listener != null) listener.onSplashAdLoad();
        });
    }

    public static void showAd(ViewGroup container) {
        if (!ready) {
            if (listener != null) listener.onSplashAdShowFailed("no splash ad ready");
            return;
        }
        ready = false;
        SplashAdListener shown = listener;
        View view = StandIn.placeholder(container.getContext());
        view.setOnClickListener(v -> {
            if (shown != null) shown.onSplashAdClicked();
        });
        container.removeAllViews();
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (shown != null) shown.onSplashAdShowed();
        StandIn.main().postDelayed(() -> {
            if (shown != null) shown.onSplashAdDismissed();
        }, DISPLAY_MS);
    }
}
