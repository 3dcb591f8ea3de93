// Stand-in for the OpenMediation ad mediation SDK (not served): banner ad callbacks.
package com.openmediation.sdk.banner;

import android.view.View;

public interface BannerAdListener {
    void onAdReady(View view);

    void onAdFailed(String error);

    void onAdClicked();
}
