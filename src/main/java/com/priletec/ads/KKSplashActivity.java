package com.priletec.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.openmediation.sdk.splash.SplashAd;

import sdk.tracking.ClickTracker;

/**
 * 自定义开屏页面。
 */
public class KKSplashActivity extends Activity {
    /**
     * Starts the splash screen from any context; outside an activity it opens in a new task. The
     * flag is read back in onCreate and defaults to false when missing, so the logo strip shows
     * unless full screen is asked for.
     */
    public static void startKKSplashActivity(Context context, boolean isFullScreen) {
        Intent intent = new Intent();
        intent.putExtra("is_full_screen", isFullScreen);
        intent.setClass(context, KKSplashActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed so the splash cannot be dismissed with the back key while an ad may be
        // showing.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public void hideBottomUIMenu() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            // Fallback for pre-KitKat, which has no immersive mode: only the navigation bar is hidden.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideBottomUIMenu();
        setContentView(R.layout.activity_splash_kk);
        // Registered before the ad is shown so the manager has this activity to refer to.
        AdsManager.instance().setRefAct(this);
        ImageView iv_logo = findViewById(R.id.iv_logo);
        FrameLayout splashContainer = findViewById(R.id.sp_container);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        // Container gets 77% of screen height and the logo the rest; for 1920 px that is 1478 px
        // and 442 px. Both casts assume the views sit in a RelativeLayout.
        int realHeight = (int) (height * 0.77);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)splashContainer.getLayoutParams();
        layoutParams.height = realHeight;
        splashContainer.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams logoLayoutParams = (RelativeLayout.LayoutParams)iv_logo.getLayoutParams();
        logoLayoutParams.height = height - realHeight;
        iv_logo.setLayoutParams(logoLayoutParams);

        boolean isFullScreen = getIntent().getBooleanExtra("is_full_screen", false);
        // In full-screen mode the logo is hidden and the container takes the whole screen height.
        if (isFullScreen) {
            iv_logo.setVisibility(View.GONE);
            layoutParams.height = height;
            splashContainer.setLayoutParams(layoutParams);
        } else {
            iv_logo.setVisibility(View.VISIBLE);
        }

        // Shows only if an ad is already loaded; otherwise the screen stays on the empty container
        // and logo, and nothing here closes it.
        if (SplashAd.isReady()) {
            SplashAd.showAd(splashContainer);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch is passed to the tracker before normal dispatch, including touches that land
        // on the ad.
        ClickTracker.track(ev);
        return super.dispatchTouchEvent(ev);
    }
}
