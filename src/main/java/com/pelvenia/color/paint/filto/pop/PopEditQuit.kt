/*
 * Full-screen quit confirmation that shows a native ad above its cancel and quit buttons. Each
 * showWithAd asks AdManager for a fresh ad sized to 100dp and binds it into the holder. When the
 * host is a LifecycleOwner, the popup observes its lifecycle so the last bound ad is destroyed on
 * ON_DESTROY. Button taps are reported to the host through whichever interfaces it implements.
 */
package com.pelvenia.color.paint.filto.pop

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import app.ads.core.AdManager
import app.callback.PlaybackStateListener
import app.display.util.DisplayMetricsUtil
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.pelvenia.color.paint.filto.activity.ActivityMediaEdit
import com.pelvenia.color.paint.filto.view.ViewNativeAdHolder
import com.video.editor.filto.cn.R
import sdk.tracking.ClickTracker

class PopEditQuit(mContext: Context) : PopupWindow(mContext), View.OnClickListener, LifecycleObserver {
    val context: Context = mContext
    /**
     * Latest ad handed to the holder; kept so destroy() can release it.
     */
    private var adView: TTNativeExpressAd? = null
    private val adHolder: ViewNativeAdHolder
    /**
     * Ad width in pixels, from 100dp, passed to AdManager on every show.
     */
    private val adWidth: Float

    
    init {
        adWidth = DisplayMetricsUtil.dpToPx(100f)
        val view = LayoutInflater.from(context).inflate(R.layout.pop_edit_quit, null)
        contentView = view
        animationStyle = R.style.anim_popupWindow
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        adHolder = view.findViewById<ViewNativeAdHolder>(R.id.fl_edit_quit_ad_holder)
        view.findViewById<View>(R.id.tv_cancel).setOnClickListener(this)
        view.findViewById<View>(R.id.tv_quit).setOnClickListener(this)
        setBackgroundDrawable(null)
        // With no background and clipping off, the full-screen window can extend beyond the screen
        // bounds.
        isClippingEnabled = false
        if (mContext is LifecycleOwner) {
            mContext.lifecycle.addObserver(this)
        }
    }
    
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        adView?.destroy()
    }
    
    fun showWithAd(anchor: View) {
        // A new ad is fetched on every show; binding it destroys the previous one in the holder.
        // A null ad keeps the previous one, still bound and destroyed with the host, and the popup
        // still shows.
        AdManager.getBackNativeAd(context, adWidth)?.let {
            adView = it
            adHolder.bindAd("back", it)
        }
        showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0)
    }
    
    override fun onClick(v: View) {
        ClickTracker.trackViewClick(v)
        when (v.id) {
            // Cancel closes the popup, then tells the host it was dismissed and to release
            // playback; each call is skipped if the host lacks that type.
            R.id.tv_cancel -> {
                dismiss()
                (context as? ActivityMediaEdit)?.onPopupDismissed()
                (context as? PlaybackStateListener)?.onPlaybackRelease()
            }
            // Quit leaves the popup showing and only asks the host to start playback.
            R.id.tv_quit -> {
                (context as? PlaybackStateListener)?.onPlaybackStart()
            }
        }
    }
}
