// Stand-in for the Pangle (ByteDance) ad SDK (not served): creates ad loaders.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.util.Log;

public class TTAdManager {
    private final TTAdConfig config;

    TTAdManager(TTAdConfig config) {
        this.config = config;
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }

    // The stand-in needs no runtime permission.
    public void requestPermissionIfNecessary(Context context) {
        if (config.debug) Log.d("TTAdSdk", "no permission needed for " + config.appId);
    }
}
