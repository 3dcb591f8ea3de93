/*
 * Home screen that loops a bundled video, shows the protocol popup until the user agrees, and
 * sends photo and video taps to ActivityMediaSelect with the matching type. onCreate wires the
 * click listeners, builds an ExoPlayer that is attached and prepared only once the PlayerView's
 * surface exists, then either loads album native ads (protocol already agreed) or posts the
 * protocol popup. onExit records agreement, dismisses the popup and initializes ads; onEnter ends
 * the process. Playback follows onPause and onResume, and onDestroy releases the player and
 * dismisses both popups.
 */
package com.pelvenia.color.paint.filto.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.video.editor.filto.cn.R
import com.pelvenia.color.paint.filto.pop.PopProtocol
import com.pelvenia.color.paint.filto.pop.PopSetting
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import androidx.core.app.NotificationManagerCompat
import app.ads.core.AdManager
import app.ads.core.NativeAdManager
import app.callback.ItemVisibilityListener
import app.display.util.DisplayMetricsUtil
import app.media.thumbnail.EventTracker
import app.prefs.BaseConfig
import sdk.tracking.ClickTracker
import com.google.android.exoplayer2.MediaItem
import kotlin.system.exitProcess

class ActivitySplash(contentLayoutId: Int = R.layout.activity_splash) : BaseActivity(contentLayoutId), View.OnClickListener, ItemVisibilityListener {

    /**
     * Lazy, so it is created on first use; the dismiss call in onDestroy creates it if it was
     * never shown.
     */
    private val popProtocol: PopProtocol by lazy {
        PopProtocol(this)
    }

    private val popSetting: PopSetting by lazy {
        PopSetting(this)
    }

    companion object {
        @JvmStatic
        fun start(context: Context, enterAnim: Int = R.anim.alpha_in, exitAnim: Int = R.anim.alpha_out) {
            val intent = Intent(context, ActivitySplash::class.java)
            context.startActivity(intent)
            if (context is Activity) {
                context.finish()
                context.overridePendingTransition(enterAnim, exitAnim)
            }
        }
    }

    private fun loadAlbumNativeAds(context: Context) {
        val adWidth = DisplayMetricsUtil.dpToPx(100f)
        // 按屏幕高宽比计算数量，最多为 3
        val maxCount = 3.coerceAtMost(with(DisplayMetricsUtil) { getDeviceHeight() / (getDeviceWidth() / 3.0f) }.toInt())
        AdManager.loadAlbumNativeAd(context, adWidth, count = maxCount)
    }

    private fun showProtocolPopup(view: View) {
        popProtocol.show(view)
    }

    override fun onEnter() {
        // Ends the whole process with status 0, not just this activity.
        exitProcess(0)
    }

    private fun openMediaSelect(mediaType: String) {
        ActivityMediaSelect.start(this, mediaType = mediaType)
    }

    override fun onExit() {
        // Persisted so later launches skip the popup and load album ads in onCreate; this call
        // itself only initializes ads and loads none.
        BaseConfig.instance.userAgreeProtocol = true
        popProtocol.dismiss()
        AdManager.initialize(this)
    }

    private fun reportPushStatus() {
        // The open_push page event is tracked only when the intent carries open_push=true;
        // notification status is reported on every create.
        if (intent.getBooleanExtra("open_push", false)) {
            EventTracker.trackPage("open_push", this)
        }
        val isOpen = NotificationManagerCompat.from(this).areNotificationsEnabled()
        EventTracker.setUserProperties(this, "notification_status", if (isOpen) "open" else "close")
    }

    override fun onClick(v: View?) {
        ClickTracker.trackViewClick(v)
        // Any other id, or a null view, matches no branch and does nothing beyond the click
        // tracking.
        when (v?.id) {
            R.id.view_action_photo -> {
                EventTracker.track("add_media", this, "source", "photo")
                openMediaSelect("photo")
            }
            R.id.view_action_video -> {
                EventTracker.track("add_media", this, "source", "video")
                openMediaSelect("video")
            }
            R.id.iv_splash_setting -> {
                popSetting.show(findViewById<ConstraintLayout>(R.id.cl_splash_container))
            }
        }
    }

    /**
     * Created in onCreate and released in onDestroy; pause and resume act on it only when it is
     * non-null.
     */
    private var player: Player? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        reportPushStatus()
        EventTracker.trackPage("home_page", this)
        findViewById<View>(R.id.view_action_photo).setOnClickListener(this)
        findViewById<View>(R.id.view_action_video).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_splash_setting).setOnClickListener(this)
        player = SimpleExoPlayer.Builder(this).build().apply {
            playWhenReady = true
            // REPEAT_MODE_ONE loops the single asset video.
            repeatMode = Player.REPEAT_MODE_ONE
        }
        player?.setMediaItem(MediaItem.fromUri("file:///android_asset/splash.mp4"))
        // The player is attached and prepared only from surfaceCreated; if there is no surface
        // view, or it is not a SurfaceView, no callback is added and playback never starts.
        findViewById<PlayerView>(R.id.pv_splash).videoSurfaceView?.let {
            if (it is SurfaceView) {
                it.holder.addCallback(object : SurfaceHolder.Callback {
                    override fun surfaceCreated(holder: SurfaceHolder) {
                        findViewById<PlayerView>(R.id.pv_splash).apply {
                            this.player = this@ActivitySplash.player
                        }
                        player?.playWhenReady = true
                        // Runs on every surfaceCreated, so a recreated surface reattaches the
                        // player and prepares it again.
                        player?.prepare()
                    }

                    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

                    override fun surfaceDestroyed(holder: SurfaceHolder) {}
                })
            }
        }
        NativeAdManager.updateNativeEnabled(this)
        if (BaseConfig.instance.userAgreeProtocol) {
            loadAlbumNativeAds(this)
        } else {
            // post defers the popup until the container, which is passed as its anchor view, is
            // attached.
            findViewById<ConstraintLayout>(R.id.cl_splash_container).post {
                showProtocolPopup(findViewById<ConstraintLayout>(R.id.cl_splash_container))
            }
        }
    }

    override fun onDestroy() {
        // Released before super.onDestroy, and the popups are dismissed while the window still
        // exists.
        player?.release()
        popSetting.dismiss()
        popProtocol.dismiss()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is consumed, so this screen cannot be left with the Back key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
       player?.apply {
            // The isPlaying check avoids a redundant pause call.
            if (isPlaying) {
                pause()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        player?.apply {
            // Restarts playback when returning to the screen, including after a media select
            // screen hands back here.
            if (!isPlaying) {
                play()
            }
        }
    }
}
