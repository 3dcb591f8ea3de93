/*
 * Wraps AdController and NativeAdManager behind one entry point for mediation setup, interstitial,
 * reward video, splash and native ads. Two flags guard initialize so it runs once, and
 * InitListener updates them and passes the outcome on to splashCallback. RewardVideoStateAdapter
 * is registered at init and forwards reward load results to whichever rewardStateListener is set
 * at that moment. Native and splash load calls log a request event through EventTracker before
 * delegating.
 */
package app.ads.core

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import app.media.thumbnail.EventTracker
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.priletec.ads.AdController
import com.video.editor.filto.cn.R

object AdManager {
    /**
     * Set only by a successful init callback; once true, every later initialize call returns at
     * once.
     */
    private var initialized = false

    /**
     * True from the start of initialize until either init callback runs, so a second call made in
     * between starts no duplicate init.
     */
    private var initializing = false

    /**
     * Passed to AdController.init as its debug argument.
     */
    private var debugEnabled = false

    /**
     * Holds a single listener, so a later set replaces the earlier one; while null, reward events
     * are dropped.
     */
    private var rewardStateListener: RewardStateListener? = null

    private var splashCallback: SplashCallback? = null

    /**
     * Returns a cached ad or null; the call can also start a refill load, as NativeAdManager
     * shows.
     */
    fun getBackNativeAd(context: Context, imgWidth: Float, imgHeight: Float = 0f): TTNativeExpressAd? {
        return NativeAdManager.getBackNativeAd(context, imgWidth, imgHeight)
    }

    fun getAlbumNativeAd(context: Context, imgWidth: Float, imgHeight: Float = 0f): TTNativeExpressAd? {
        return NativeAdManager.getAlbumNativeAd(context, imgWidth, imgHeight)
    }


    /**
     * After a failure both flags are false again, so calling this once more re-runs init and
     * registers a new reward adapter.
     */
    fun initialize(context: AppCompatActivity) {
        if (initialized) {
            return
        }

        if (initializing) {
            return
        }

        initializing = true
        AdController.instance().init(context, true, debugEnabled, InitListener())
        AdController.instance().setRewardVideoStateStateListener(RewardVideoStateAdapter())
    }

    fun isInterstitialReady(context: Activity): Boolean {
        return AdController.instance().hasInterstitial(context)
    }

    fun isRewardVideoReady(context: Activity): Boolean {
        return AdController.instance().hasRewardVideo(context)
    }

    fun isSplashReady(): Boolean {
        return AdController.instance().hasSplashAd()
    }

    /**
     * The request event is logged even when NativeAdManager then skips the load because ads are
     * disabled, a load is running or the queue is not empty.
     */
    fun loadBackNativeAd(context: Context, width: Float, height: Float = 0f) {
        EventTracker.track("native_request", context)
        NativeAdManager.loadBackNativeAd(context, width, height)
    }

    fun loadAlbumNativeAd(context: Context, width: Float, height: Float = 0f, count: Int = 3) {
        EventTracker.track("native_request", context)
        NativeAdManager.loadAlbumNativeAd(context, width, height, count)
    }

    fun loadSplashAd(context: Context) {
        EventTracker.track("splash_request", context)
        AdController.instance().loadSplash()
    }

    fun clearSplashListener() {
        AdController.instance().setSplashListener(null)
    }

    fun requestPermission(context: Context) {
        NativeAdManager.requestPermission(context)
    }

    fun setRewardStateListener(rewardStateListener: RewardStateListener) {
        this.rewardStateListener = rewardStateListener
    }

    fun setSplashCallback(callback: SplashCallback?) {
        splashCallback = callback
    }

    fun setSplashListener(listener: AdController.SplashListener) {
        AdController.instance().setSplashListener(listener)
    }

    fun showInterstitial(context: Activity, adListener: AdController.VideoAdListener) {
        AdController.instance().showInterstitial(context, adListener)
    }

    fun showRewardVideo(context: Activity, listener: AdController.VideoAdListener?) {
        AdController.instance().showRewardVideo(context, listener)
    }

    /**
     * The transition override comes right after the show call, so the alpha_in and alpha_out
     * animations apply to this activity's next transition.
     */
    fun showSplashAd(context: AppCompatActivity, forceShow: Boolean = false) {
        AdController.instance().showSplashAd(context, forceShow)
        context.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out)
    }

    private class InitListener : AdController.MediationListener {

        /**
         * Only the in-progress flag is cleared here, so initialized stays false and initialize can be
         * called again.
         */
        override fun onFailed(reason: String?) {
            initializing = false
            splashCallback?.onFailure()
        }

        /**
         * The splash callback is read at completion time, so one set after initialize but before this
         * point is still notified.
         */
        override fun onInitSucceed() {
            initialized = true
            initializing = false
            splashCallback?.onSuccess()
        }
    }

    // Notified when the ad mediation initialization finishes
    interface SplashCallback {
        fun onSuccess()

        fun onFailure()
    }

    /**
     * Reads rewardStateListener on each event, not at registration, so setting the listener after
     * initialize still takes effect.
     */
    private class RewardVideoStateAdapter : AdController.RewardVideoStateStateListener {
        override fun onLoaded() {
            rewardStateListener?.onRewardLoaded()
        }

        override fun onFailed(reason: String?) {
            rewardStateListener?.onRewardFailed(reason)
        }
    }

    interface RewardStateListener {
        fun onRewardLoaded()

        fun onRewardFailed(reason: String?)
    }
}
