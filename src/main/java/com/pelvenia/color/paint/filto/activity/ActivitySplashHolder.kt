/*
 * Shows a splash ad at launch and then moves on to ActivitySplash. onCreate registers a listener
 * and a callback with AdManager. A loaded ad is shown at once. An impression, a load failure, a
 * callback failure or the user's return after an ad click each call openNextScreen. That method
 * detaches both hooks and then hands off to the next screen.
 */
package com.pelvenia.color.paint.filto.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import app.ads.core.AdManager
import app.media.thumbnail.AdjustTracker
import app.media.thumbnail.EventTracker
import com.priletec.ads.AdController
import com.video.editor.filto.cn.R

class ActivitySplashHolder @JvmOverloads constructor(contentLayoutId: Int = R.layout.activity_splash_holder) :
    BaseActivity(contentLayoutId) {
    /**
     * Set by onAdClick; onResume reads it to leave once the user returns from the ad.
     */
    private var adClicked: Boolean = false

    /**
     * Detaches both hooks first so later ad events don't call back into this activity; load=false
     * skips preloading the next splash ad.
     */
    fun openNextScreen(load: Boolean = true) {
        AdManager.setSplashCallback(null)
        AdManager.clearSplashListener()
        if (load) AdManager.loadSplashAd(this)
        ActivitySplash.Companion.start(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AdjustTracker.trackEvent("l00lm9")
        // Start time for the load event; a load after 2500 ms reports time 2.5.
        val t = System.currentTimeMillis()
        AdManager.setSplashListener(object : AdController.SplashListener {
            override fun onSplashImpression() {
                EventTracker.track("splash_im", this@ActivitySplashHolder, "position", "launcher")
                openNextScreen()
            }

            override fun onAdClick() {
                adClicked = true
            }

            override fun onAdOpen() {
            }

            override fun onAdLoad() {
                val time = ((System.currentTimeMillis() - t) / 1000.0f)
                EventTracker.track("splash_loaded", this@ActivitySplashHolder, "time", time)
                AdManager.showSplashAd(this@ActivitySplashHolder)
            }

            override fun onFailed(error: String?) {
                openNextScreen()
            }
        })
        AdManager.setSplashCallback(object : AdManager.SplashCallback {
            override fun onSuccess() {}
            override fun onFailure() {
                // Passes false so no new load is started after the manager reports failure.
                openNextScreen(false)
            }
        })
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key is swallowed while the splash is shown
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        // Cleared before moving on so a later resume does not open the next screen again.
        if (adClicked) {
            adClicked = false
            openNextScreen()
        }
    }

    override fun onStop() {
        super.onStop()
        // Runs after BaseActivity.onStop, so the flag ends up true and the next
        // BaseActivity.onResume never calls loadSplashAd here.
        setResumeAdEnabled(true)
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            // Finishing the calling Activity keeps it off the back stack.
            context.startActivity(Intent(context, ActivitySplashHolder::class.java))
            if (context is Activity) {
                context.finish()
            }
        }
    }
}
