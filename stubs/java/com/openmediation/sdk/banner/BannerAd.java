// Stand-in for the OpenMediation ad mediation SDK (not served): a banner network with fill. A load
// reports ready on the main looper with the placeholder "Ad" view; a destroyed banner reports nothing.
package com.openmediation.sdk.banner;

import android.app.Activity;
import android.view.View;

import com.openmediation.sdk.StandIn;

public class BannerAd {
    private final Activity activity;
    private final BannerAdListener listener;
    private boolean destroyed;

    public BannerAd(Activity activity, String placementId, BannerAdListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void loadAd() {
        StandIn.main().post(() -> {
            if (destroyed || listener == null) return;
            View view = StandIn.placeholder(activity);
            view.setOnClickListener(v -> listener.onAdClicked());
            listener.onAdReady(view);
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
