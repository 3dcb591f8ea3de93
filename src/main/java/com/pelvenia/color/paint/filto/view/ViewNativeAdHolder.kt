/*
 * Hosts a native express ad inside a frame and tracks its display. `bindAd` records the position
 * label, destroys any ad it held before, attaches the listeners and only then starts rendering.
 * The rendered view arrives later through `onRenderSuccess` and replaces every child of the frame.
 * A show sends two tracking events tagged with the position; render failures are only logged. The
 * held ad is destroyed when the view is detached from its window.
 */
package com.pelvenia.color.paint.filto.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import app.media.thumbnail.AdjustTracker
import app.media.thumbnail.EventTracker
import app.media.thumbnail.AppUtils.logDefault
import com.bytedance.sdk.openadsdk.TTAdConstant
import com.bytedance.sdk.openadsdk.TTAppDownloadListener
import com.bytedance.sdk.openadsdk.TTNativeExpressAd

class ViewNativeAdHolder @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * The ad currently owned by this holder; it is destroyed when a new one is bound or when the
     * view detaches.
     */
    var nativeAd: TTNativeExpressAd? = null
    /**
     * Read when the show callback fires, so the event carries the label from the latest bindAd
     * call.
     */
    var position = ""

    fun bindAd(position: String, nativeAd: TTNativeExpressAd) {
        this.position = position
        // The old ad is destroyed before the reference is overwritten, so the holder never loses
        // track of an ad it still holds.
        this.nativeAd?.destroy()
        this.nativeAd = nativeAd
        // Listeners are attached before render() so that the render success or failure callback
        // cannot fire without a listener in place.
        bindAdListeners(this.nativeAd!!)
        nativeAd.render()
    }

    fun bindAdListeners(ad: TTNativeExpressAd) {
        ad.setExpressInteractionListener(object :
                TTNativeExpressAd.ExpressAdInteractionListener {
            override fun onAdClicked(view: View, type: Int) {

            }


            override fun onAdShow(view: View, type: Int) {
                AdjustTracker.trackEvent("1mkpmq")
                EventTracker.track("native_im",context,"position",position)
            }

            override fun onRenderFail(view: View, msg: String, code: Int) {
                logDefault(msg = ("renderFail==" + msg))
            }


            override fun onRenderSuccess(view: View, width: Float, height: Float) {
                // Clearing first keeps only the newest rendered ad view in the frame, even after
                // several bindAd calls.
                removeAllViews()
                addView(view)
            }
        })
        // Only ads whose interaction type is download get a download listener; any other type
        // stops after the interaction listener.
        if (ad.interactionType != TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
            return
        }
        ad.setDownloadListener(object : TTAppDownloadListener {
            override fun onIdle() {}

            override fun onDownloadActive(
                    totalBytes: Long,
                    currBytes: Long,
                    fileName: String,
                    appName: String
            ) {
            }

            override fun onDownloadPaused(
                    totalBytes: Long,
                    currBytes: Long,
                    fileName: String,
                    appName: String
            ) {
            }

            override fun onDownloadFailed(
                    totalBytes: Long,
                    currBytes: Long,
                    fileName: String,
                    appName: String
            ) {
            }

            override fun onInstalled(fileName: String, appName: String) {}
            override fun onDownloadFinished(
                    totalBytes: Long,
                    fileName: String,
                    appName: String
            ) {
            }
        })
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        nativeAd?.destroy()

    }
}
