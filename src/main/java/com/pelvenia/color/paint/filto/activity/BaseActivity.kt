/*
 * Base activity that reads a channel flag, initializes AdManager, keeps system UI hidden and
 * shares a FlagViewModel. It also drives a splash ad on return to the app. When premium is set,
 * onStop stores whether the app is still in the foreground; a false value makes the next onResume
 * call loadSplashAd. loadSplashAd either starts a load whose listener only logs timing and clears
 * itself, or shows a ready ad with a listener that reloads after an impression or failure.
 * adOpened and adLoading stop shows and loads from overlapping.
 */
package com.pelvenia.color.paint.filto.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.ads.core.AdManager
import app.editor.viewmodel.FlagViewModel
import app.media.thumbnail.AppUtils
import app.media.thumbnail.ChannelHelper
import app.media.thumbnail.EventTracker
import com.priletec.ads.AdController

open class BaseActivity constructor(contentLayoutId: Int) : AppCompatActivity(contentLayoutId) {

    /**
     * Created on first use and scoped to this activity.
     */
    val viewModel by lazy { ViewModelProvider(this)[FlagViewModel::class.java] }

    /**
     * Set once in onCreate; it decides whether onStop updates showAdOnResume.
     */
    private var premium = false
    /**
     * Despite the name, false makes the next onResume call loadSplashAd; onResume then sets it
     * back to true.
     */
    private var showAdOnResume = true
    /**
     * True from onAdOpen until the impression or click; while true loadSplashAd does nothing.
     */
    private var adOpened = false
    /**
     * True while a load started here is pending; cleared by onAdLoad or onFailed.
     */
    private var adLoading = false

    fun isPremium(): Boolean {
        return premium
    }

    fun loadSplashAd() {
        if (adOpened) return

        // Not ready yet: start one load and return without showing; a later call shows it.
        if (!AdManager.isSplashReady()) {
            if (adLoading) return
            adLoading = true
            val t = System.currentTimeMillis()
            AdManager.setSplashListener(object : AdController.SplashListener {
                override fun onSplashImpression() { }
                override fun onAdClick() {}
                override fun onAdOpen() {}
                override fun onAdLoad() {
                    val time = ((System.currentTimeMillis() - t) / 1000.0f)
                    EventTracker.track("splash_loaded", this@BaseActivity, "time", time)
                    AdManager.clearSplashListener()
                    adLoading = false
                }

                override fun onFailed(error: String?) {
                    AdManager.clearSplashListener()
                    adLoading = false
                }
            })
            AdManager.loadSplashAd(this)
            return
        }

        AdManager.setSplashListener(object : AdController.SplashListener {
            override fun onSplashImpression() {
                EventTracker.track("splash_im", this@BaseActivity, "position", "background")
                AdManager.clearSplashListener()
                // Reloads right after the impression so the next return has an ad ready.
                AdManager.loadSplashAd(this@BaseActivity)
                adOpened = false
            }

            override fun onAdClick() {
                adOpened = false
            }

            override fun onAdOpen() {
                adOpened = true
            }

            override fun onAdLoad() {
                EventTracker.track("splash_loaded", this@BaseActivity)
            }

            override fun onFailed(error: String?) {
                AdManager.clearSplashListener()
                AdManager.loadSplashAd(this@BaseActivity)
            }
        })
        AdManager.showSplashAd(this, false)
    }

    fun setResumeAdEnabled(enabled: Boolean) {
        showAdOnResume = enabled
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        premium = ChannelHelper.isChannelAllowed(this)
        AdManager.initialize(this)

        AppUtils.hideSystemUi(this)
        // Hides system UI again whenever its visibility changes.
        window.decorView.setOnSystemUiVisibilityChangeListener { AppUtils.hideSystemUi(this@BaseActivity) }
    }

    override fun onResume() {
        super.onResume()
        // Example: premium app goes to background, onStop stores false, then this resume resets
        // the flag and calls loadSplashAd once.
        if (!showAdOnResume) {
            showAdOnResume = true
            loadSplashAd()
        }
    }

    override fun onStop() {
        super.onStop()
        // When premium is false only setResumeAdEnabled changes the flag.
        if (premium) {
            showAdOnResume = AppUtils.isAppInForeground(this)
        }
    }
}
