/*
 * Keeps two queues of express native ads, one for the back position and one for the album
 * position, and fills them through TTAdSdk. The SDK is initialized lazily on the first call that
 * needs the ad manager. A get call takes the oldest queued ad and starts a refill when the queue
 * runs empty. A load call sends a request unless ads are disabled or one is already loading, and
 * the listener then clears the loading flag and appends the results. Nothing is served or loaded
 * until updateNativeEnabled sets nativeEnabled to true.
 */
package app.ads.core

import android.content.Context
import app.media.thumbnail.AdjustTracker
import app.media.thumbnail.AppUtils
import app.media.thumbnail.ChannelHelper
import app.media.thumbnail.EventTracker
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdManager
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.pelvenia.color.paint.filto.ZApp
import java.util.LinkedList

object NativeAdManager {
    /**
     * TTAdSdk.init runs only on the first read of the value, using the application instance and
     * the lazily built config. A default Kotlin lazy is synchronized, so concurrent first reads
     * still initialize once.
     */
    private val adManagerLazy = lazy {
        TTAdSdk.init(ZApp.getInstance(), getAdConfig())
        TTAdSdk.getAdManager()
    }

    private val adConfigLazy = lazy {
        TTAdConfig
            .Builder()
            .appId("YOUR_PANGLE_APP_ID")
            .useTextureView(true)
            .allowShowNotify(true)
            .debug(false)
            .directDownloadNetworkType(2, 3, 5, 4, 1)
            .supportMultiProcess(true)
            .needClearTaskReset()
            .build()
    }

    /**
     * Starts false, so every get and load call is a no-op until updateNativeEnabled sets it from
     * ChannelHelper.
     */
    private var nativeEnabled = false

    /**
     * Loaded ads are appended at the tail and taken from the head, so the oldest ad is served
     * first.
     */
    private val albumAds = LinkedList<TTNativeExpressAd>()

    private val backAds = LinkedList<TTNativeExpressAd>()

    /**
     * Set before a request is sent and cleared in both the error and the success callback.
     */
    private var albumLoading = false

    private var backLoading = false

    fun getBackNativeAd(context: Context, imgWidth: Float, imgHeight: Float): TTNativeExpressAd? {
        if (!nativeEnabled) {
            return null
        }

        AdjustTracker.trackEvent("bhpklj")
        EventTracker.track("native_should_show", context, "position", "back")
        // With one ad queued, it is polled, the queue becomes empty and a refill starts, and that
        // ad is returned. With none queued, a load starts and null is returned, so the caller gets
        // an ad only on a later call after the load succeeds.
        return if (backAds.size > 0) {
            val item = backAds.pollFirst()
            if (backAds.size == 0) {
                loadBackNativeAd(context, imgWidth, imgHeight)
            }
            item
        } else {
            loadBackNativeAd(context, imgWidth, imgHeight)
            null
        }
    }

    fun getAlbumNativeAd(context: Context, imgWidth: Float, imgHeight: Float): TTNativeExpressAd? {
        if (!nativeEnabled) {
            return null
        }

        AdjustTracker.trackEvent("bhpklj")
        EventTracker.track("native_should_show", context, "position", "album")

        return if (albumAds.size > 0) {
            val item = albumAds.pollFirst()
            if (albumAds.size == 0) {
                loadAlbumNativeAd(context, imgWidth, imgHeight)
            }
            item
        } else {
            loadAlbumNativeAd(context, imgWidth, imgHeight)
            null
        }
    }

    fun updateNativeEnabled(context: Context) {
        nativeEnabled = ChannelHelper.isChannelAllowed(context)
    }

    fun loadBackNativeAd(context: Context, imgWidth: Float, imgHeight: Float) {
        if (!nativeEnabled) {
            return
        }

        if (backLoading) {
            return
        }

        // Back loads also stop when an ad is still queued, and each request asks for one ad. Album
        // loads have no such check.
        if (backAds.size > 0) {
            return
        }
        backLoading = true

        val adSlot = AdSlot.Builder()
            .setCodeId("YOUR_BACK_NATIVE_CODE_ID")
            .setAdCount(1)
            .setExpressViewAcceptedSize(imgWidth, imgHeight)
            .build()

        val adNative = getAdManager().createAdNative(ZApp.getInstance())

        // The start time goes to the listener, which reports the elapsed load time in seconds.
        val startTime = System.currentTimeMillis()
        adNative.loadNativeExpressAd(adSlot, BackExpressLoadListener(startTime, context))
    }

    /**
     * Callers that omit sizes get a width of 500, a height of 0 and a batch of three ads per
     * request.
     */
    fun loadAlbumNativeAd(context: Context, imgWidth: Float = 500f, imgHeight: Float = 0f, count: Int = 3) {
        if (!nativeEnabled) {
            return
        }

        if (albumLoading) {
            return
        }

        albumLoading = true

        val adSlot = AdSlot.Builder()
            .setCodeId("YOUR_ALBUM_NATIVE_CODE_ID")
            .setAdCount(count)
            .setExpressViewAcceptedSize(imgWidth, imgHeight)
            .build()
        val adNative = getAdManager().createAdNative(ZApp.getInstance())

        val startTime = System.currentTimeMillis()
        adNative.loadNativeExpressAd(adSlot, AlbumExpressLoadListener(startTime, context))
    }


    fun requestPermission(context: Context) {
        getAdManager().requestPermissionIfNecessary(context)
    }

    private fun getAdConfig(): TTAdConfig {
        return adConfigLazy.value
    }

    private fun getAdManager(): TTAdManager {
        return adManagerLazy.value
    }

    private class AlbumExpressLoadListener(
        private val startTime: Long,
        private val context: Context
    ) : TTAdNative.NativeExpressAdListener {

        override fun onError(code: Int, message: String?) {
            // A null message is logged as an empty string.
            EventTracker.track("native_failed", context, "errorcode", message ?: "")
            AppUtils.logDefault("load native error==$code==$message")
            albumLoading = false
        }

        override fun onNativeExpressAdLoad(list: MutableList<TTNativeExpressAd>?) {
            // For example, 1500 ms elapsed is tracked as 1.5.
            val duration = System.currentTimeMillis() - startTime

            EventTracker.track("native_loaded", context, "time", duration / 1000f)
            // The flag is cleared before the null check, so a null list still allows the next load
            // to start.
            albumLoading = false
            if (list == null) {
                return
            }

            AppUtils.logDefault("load native suc==${list.size}")

            // Every ad returned is appended; the queue has no size cap.
            albumAds.addAll(list)
        }
    }

    private class BackExpressLoadListener(
        private val startTime: Long,
        private val context: Context
    ) : TTAdNative.NativeExpressAdListener {
        override fun onError(code: Int, message: String?) {
            EventTracker.track("native_failed", context, "errorcode", message ?: "")
            AppUtils.logDefault("load native error==$code==$message")
            backLoading = false
        }

        override fun onNativeExpressAdLoad(list: MutableList<TTNativeExpressAd>?) {
            val duration = System.currentTimeMillis() - startTime

            EventTracker.track("native_loaded", context, "time", duration / 1000f)
            // As with album loads, the flag is cleared before the null check so a null result does
            // not block later requests.
            backLoading = false

            if (list == null) {
                return
            }
            backAds.addAll(list)
        }
    }
}
