// Stand-in for the OpenMediation ad mediation SDK (not served): splash ad callbacks.
package com.openmediation.sdk.splash;

public interface SplashAdListener {
    void onSplashAdLoad();

    void onSplashAdFailed(String error);

    void onSplashAdShowed();

    void onSplashAdShowFailed(String error);

    void onSplashAdClicked();

    void onSplashAdDismissed();

    void onSplashAdTick(long millisUntilFinished);
}
