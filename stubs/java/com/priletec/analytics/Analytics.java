// Stand-in for the analytics library behind com.priletec.analytics.Analytics (ThinkingData
// analytics, not served): each event and user property is written to the log; Adjust events go to
// the real Adjust SDK.
package com.priletec.analytics;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import org.json.JSONObject;

public class Analytics {
    private static final String TAG = "Analytics";
    private static Analytics instance;

    public interface Callback {
        void onValue(String value);
    }

    public static Analytics instance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    // This host has no advertising-id provider: the id is reported as absent.
    public void getGAID(Activity activity, Callback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onValue(null));
    }

    public void initThinkingData(Activity activity) {
        Log.d(TAG, "init " + activity.getPackageName());
    }

    public void setThinkingDataUserProperty(JSONObject properties) {
        Log.d(TAG, "user_set " + properties);
    }

    public void setThinkingDataAdsUserProperty(JSONObject properties) {
        Log.d(TAG, "ads user_set " + properties);
    }

    public void setThinkingDataAdsUserAdd(JSONObject properties) {
        Log.d(TAG, "ads user_add " + properties);
    }

    public void logThinkingDataAdsEvent(String event, JSONObject properties) {
        Log.d(TAG, "ads event " + event + (properties == null ? "" : " " + properties));
    }

    public void logAdjustEvent(String token) {
        Log.d(TAG, "adjust event " + token);
        if (!TextUtils.isEmpty(token)) {
            Adjust.trackEvent(new AdjustEvent(token));
        }
    }
}
