/*
 * Runs the editing screen for one photo or video passed in the "bean" extra, showing it in the
 * vv_media preview with canvas, filter, effect and trim panels toggled in a shared container.
 * Panels report back through view models observed in onCreate: canvas changes relayout or repaint
 * the background, filter content is parsed in a coroutine by applyFilter, and effect requests are
 * applied one at a time by applyEffect. While a video is prepared, a parsed filter is not applied
 * at once; its task waits in pendingQueue until the player's next onPosition call drains it.
 * Saving pauses the player, switches the preview to save mode and starts the exporter;
 * ExportCallback posts its results to the main handler, which scans the file, tracks timing and
 * resumes playback unless the screen is in the background. Several popup buttons and player events
 * reach this class through the listener interfaces it implements.
 */
package com.pelvenia.color.paint.filto.activity

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.ads.core.AdManager
import app.callback.FragmentListener
import app.callback.LabelListener
import app.callback.MediaSaveListener
import app.callback.PathListener
import app.callback.PlaybackStateListener
import app.display.util.DisplayMetricsUtil
import app.editor.fragment.BaseFragment
import app.editor.fragment.EditTabsFragment
import app.editor.fragment.EffectFragment
import app.editor.fragment.MediaFilterFragment
import app.editor.fragment.TrimFragment
import app.editor.viewmodel.CanvasAdjustViewModel
import app.editor.viewmodel.DurationViewModel
import app.editor.viewmodel.EffectViewModel
import app.editor.viewmodel.EventViewModel
import app.effect.EffectLoader
import app.effect.FilterParser
import app.player.events.PlayerEventHandler
import app.video.export.VideoExporter
import app.filto.core.base.lib.helper.FilterHelper
import app.filto.core.base.lib.layer.FilterLayer
import app.media.thumbnail.AppUtils
import app.media.thumbnail.EventTracker
import com.video.editor.filto.cn.R
import com.pelvenia.color.paint.filto.bean.Content
import com.pelvenia.color.paint.filto.bean.MediaSource
import com.pelvenia.color.paint.filto.component.ExoPlayerWrapper
import com.pelvenia.color.paint.filto.media.VideoView
import com.pelvenia.color.paint.filto.pop.PopEditQuit
import com.pelvenia.color.paint.filto.pop.PopEditProHint
import com.pelvenia.color.paint.filto.pop.PopMediaSave
import com.pelvenia.color.paint.filto.pop.PopPro
import com.pelvenia.color.paint.filto.pop.PopRewardWaterMark
import com.pelvenia.color.paint.filto.utils.SingleMediaScanner
import com.google.android.exoplayer2.C
import com.priletec.ads.AdController
import gpu.filter.GlTexture
import kotlinx.android.synthetic.main.activity_media_edit.*
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import sdk.tracking.ClickTracker
import java.text.SimpleDateFormat
import java.util.LinkedList
import java.util.Locale

/**
 * Listens to its own buttons, the player and several popups; the interface methods below are
 * called by those objects, and some of them serve popup buttons whose names do not match the
 * callback names.
 */
class ActivityMediaEdit : BaseActivity(R.layout.activity_media_edit), View.OnClickListener,
    PlaybackStateListener, MediaSaveListener, LabelListener, PathListener, FragmentListener,
    ExoPlayerWrapper.PlaybackListener {

    /**
     * Set once in onCreate from the "bean" extra; most methods return early while it is null.
     */
    var mediaSource: MediaSource? = null
    /**
     * Created only for non-photo sources, so for photos it stays null and every player call below
     * is a safe call.
     */
    var player: ExoPlayerWrapper? = null
    val filterLayers = LinkedList<FilterLayer>()
    var selectedContent: Content? = null
    // Filter tasks wait here while the video plays and run at its next position update.
    val pendingQueue = LinkedList<Runnable>()
    /**
     * False for photos because player is null, so applyFilter then runs its filter task at once
     * instead of queuing it.
     */
    val isPlayerPrepared: Boolean
        get() = player?.prepared == true
    /**
     * Export callbacks post their UI work here; onDestroy removes whatever is still queued.
     */
    val handler = Handler(Looper.getMainLooper())
    var finished = false
    var savedPath = ""
    /**
     * Set true when an export is saved and back to false in onSaveFinished.
     */
    private var saving = false
    // True while the screen is not in front: playback stays paused.
    var inBackground = false
    val progressDialog by lazy { PopMediaSave(this) }
    private val mediaScanner by lazy { SingleMediaScanner(this) }
    /**
     * The popup is added as a lifecycle observer on first use, not at creation of the activity.
     */
    private val proPop by lazy { PopPro(this, "edit", "filter").also { lifecycle.addObserver(it) } }
    private val rewardPop by lazy { PopRewardWaterMark(this) }
    // The watermark hint: its button offers a reward video that saves without the watermark.
    private val proHint by lazy {
        PopEditProHint(this).apply {
            onPopComponentClickListener = object : PopEditProHint.OnComponentClickListener {
                override fun onComponentClick(view: View) = rewardPop.show("waterMark", vv_media)
            }
        }
    }

    private val eventHandler by lazy { PlayerEventHandler(this) }
    private val quitPop by lazy { PopEditQuit(this) }
    /**
     * Receives every player position from onPosition, in microseconds.
     */
    private val durationViewModel by lazy { ViewModelProvider(this)[DurationViewModel::class.java] }
    private val eventViewModel by lazy { ViewModelProvider(this)[EventViewModel::class.java] }
    /**
     * Both start at 1 so the ratio mediaWidth / mediaHeight is 1.0 when the size is unknown; a
     * 1920x1080 video sets them and gives 1.777.
     */
    private var mediaWidth = 1f
    private var mediaHeight = 1f
    /**
     * Tag of the panel currently shown in fl_edit_panel, or null when none is open.
     */
    private var panelTag: String? = null

    /**
     * Returns "" when there is no source or type, which matches neither "photo" nor "video".
     */
    fun getSource(): String = mediaSource?.type ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the extra the screen finishes and onCreate returns before any view or player
        // setup.
        val source = intent.getParcelableExtra<MediaSource>("bean") ?: return finish()
        mediaSource = source
        lifecycle.addObserver(vv_media)
        if (getSource() == "photo") {
            // Photo size comes from the decoded texture bitmap; if it has none, the 1x1 defaults
            // stay.
            val texture = GlTexture(source.uri)
            texture.bitmap?.let {
                mediaWidth = it.width.toFloat()
                mediaHeight = it.height.toFloat()
            }
            vv_media.setImageInput(texture)
            tv_edit_trim.visibility = View.GONE
        } else {
            // Non-positive video dimensions keep the 1x1 defaults rather than dividing by zero
            // later.
            if (source.width > 0 && source.height > 0) {
                mediaWidth = source.width.toFloat()
                mediaHeight = source.height.toFloat()
            }
            // The player renders into the preview's input surface; its position and end events
            // come back to this activity.
            player = ExoPlayerWrapper(this, source.uri, vv_media.getInputSurface()).also {
                it.listener = this
                eventHandler.player = it
            }
        }
        listOf(tv_edit_back, tv_edit_save, tv_edit_canvas, tv_edit_filter, tv_edit_effect, tv_edit_trim)
            .forEach { it.setOnClickListener(this) }
        // Events sent by panels are handed to the player event handler in arrival order.
        eventViewModel.eventLiveData.observe(this, Observer { eventHandler.dispatchEvent(it) })
        ViewModelProvider(this)[CanvasAdjustViewModel::class.java].adjustLiveData.observe(this, Observer {
            when (it.type) {
                "ratio" -> {
                    // Example: "16:9" splits into two parts and gives 16 / 9 = 1.777 as the canvas
                    // ratio.
                    val parts = it.value.split(":")
                    // "Original" (or any label without a colon) keeps the media's own ratio.
                    layoutCanvas(if (parts.size == 2) parts[0].toFloat() / parts[1].toFloat() else mediaWidth / mediaHeight)
                }
                // An empty colour is the first swatch: the blurred media itself.
                "color" -> if (it.value.isEmpty()) {
                    vv_media.applyBackground("blur", 0)
                } else {
                    // Colour values are hex digits without a leading '#', so it is added before
                    // parsing.
                    vv_media.applyBackground("color", Color.parseColor("#" + it.value))
                }
            }
        })
        ViewModelProvider(this)[EffectViewModel::class.java].contentLiveData.observe(this, Observer {
            // Each content change starts its own coroutine; unlike effects, these are not
            // serialized by a lock.
            lifecycleScope.launch { applyFilter(it) }
        })
        ViewModelProvider(this)[EffectViewModel::class.java].effectRequest.observe(this, Observer {
            // effectLock is initialized during construction, so it already exists when onCreate
            // runs even though it is declared further down.
            lifecycleScope.launch { effectLock.withLock { applyEffect(it) } }
        })
        // Posted so the container has been measured; before layout its width and height are 0.
        fl_edit_canvas.post { layoutCanvas(mediaWidth / mediaHeight) }
        fl_edit_canvas.post {
            // The hint is placed at the canvas container's bottom edge, using the container's
            // window y plus its height.
            val location = IntArray(2).also { fl_edit_canvas.getLocationInWindow(it) }
            proHint.showAbove(fl_edit_canvas, 0, location[1] + fl_edit_canvas.height)
        }
        AdManager.loadBackNativeAd(this, DisplayMetricsUtil.dpToPx(100f))
    }

    /**
     * Sizes the preview to the canvas ratio inside the free area, with the media fitted and
     * centred in it; the rest of the canvas shows the background.
     */
    private fun layoutCanvas(ratio: Float) {
        // The canvas rect is fitted into the whole container; the media window is then fitted into
        // a canvas-sized rect starting at 0,0, so its left and top are offsets inside the canvas.
        val canvas = AppUtils.fitRect(ratio, 1f, RectF(0f, 0f, fl_edit_canvas.width.toFloat(), fl_edit_canvas.height.toFloat()))
        val window = AppUtils.fitRect(mediaWidth, mediaHeight, RectF(0f, 0f, canvas.width(), canvas.height()))
        // The view itself takes the canvas size; updateLayout also receives the media window size
        // and offset inside that canvas.
        vv_media.layoutParams = vv_media.layoutParams.apply {
            width = canvas.width().toInt()
            height = canvas.height().toInt()
        }
        vv_media.updateLayout(
            canvas.width().toInt(), canvas.height().toInt(),
            window.width().toInt(), window.height().toInt(),
            window.left.toInt(), window.top.toInt()
        )
    }

    override fun onClick(v: View) {
        // The click is tracked before the source check, so it is counted even when nothing
        // happens.
        ClickTracker.trackViewClick(v)
        val source = mediaSource ?: return
        when (v.id) {
            R.id.tv_edit_back -> onBackPressed()
            R.id.tv_edit_save -> save()
            // Each factory lambda runs only when no fragment with that tag exists yet.
            R.id.tv_edit_canvas -> showPanel("canvas") { EditTabsFragment.create(mediaWidth / mediaHeight, source.uri) }
            R.id.tv_edit_filter -> showPanel("filter") { MediaFilterFragment.newInstance(getSource()) }
            R.id.tv_edit_effect -> showPanel("effect") { EffectFragment.newInstance(source.duration, getSource()) }
            R.id.tv_edit_trim -> showPanel("trim") { TrimFragment.newInstance(source.uri, source.duration) }
        }
    }

    /**
     * Opens a panel in the container, reusing it by tag; tapping the open panel's button closes it.
     */
    private fun showPanel(tag: String, create: () -> Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        // The previously open panel is hidden in the same transaction as any show below.
        panelTag?.let { old -> supportFragmentManager.findFragmentByTag(old)?.let { transaction.hide(it) } }
        // Tapping the open panel's button closes it, and with no panel open nothing receives
        // player callbacks.
        if (panelTag == tag) {
            panelTag = null
            eventHandler.playerListener = null
        } else {
            // A panel is created and added to fl_edit_panel only the first time; later it is found
            // by tag and shown again.
            val fragment = supportFragmentManager.findFragmentByTag(tag)
                ?: create().also { transaction.add(R.id.fl_edit_panel, it, tag) }
            transaction.show(fragment)
            // A panel that is not a BaseFragment leaves the handler without a player listener.
            eventHandler.playerListener = fragment as? BaseFragment
            panelTag = tag
        }
        transaction.commit()
        // The selected state follows panelTag, so after a close no tab button is selected.
        tv_edit_canvas.isSelected = panelTag == "canvas"
        tv_edit_filter.isSelected = panelTag == "filter"
        tv_edit_effect.isSelected = panelTag == "effect"
        tv_edit_trim.isSelected = panelTag == "trim"
    }

    // A panel that is done (trim confirmed or cancelled) hands itself back: it closes.
    override fun onFragmentVisible(fragment: Fragment) {
        // Passing the open tag takes the close branch of showPanel, so the lambda is never
        // invoked.
        panelTag?.let { showPanel(it) { fragment } }
    }

    /**
     * Called with the playback position in microseconds; the preview frame time follows it.
     */
    override fun onPosition(positionUs: Long) {
        durationViewModel.durationLiveData.value = positionUs
        vv_media.frameTimeUs = positionUs
        // Drains every queued filter task, including any added while the loop runs, so only the
        // newest filter remains applied.
        while (pendingQueue.isNotEmpty()) {
            pendingQueue.poll()?.run()
        }
    }

    override fun onMediaEnd(positionUs: Long) {
        eventViewModel.sendEvent(positionUs, "event_media_end")
    }

    override fun onPaused() {
        eventViewModel.sendEvent(null, "event_media_effect_pause")
    }

    override fun onBackPressed() {
        // Playback pauses while the quit popup is shown.
        player?.pause()
        quitPop.showWithAd(vv_media)
    }

    // The quit popup's quit button: back to home.
    override fun onPlaybackStart() {
        quitPop.dismiss()
        ActivitySplash.start(this)
    }

    // The quit popup's cancel button: editing goes on.
    override fun onPlaybackRelease() {
        player?.play(true)
    }

    fun onPopupDismissed() {
        // Restores full-screen UI after a popup has shown system bars.
        AppUtils.hideSystemUi(this)
    }

    fun onRewardPopDismiss() {
        onPopupDismissed()
    }

    /**
     * Saves into the export folder: a video through the exporter over the applied clip, a photo as a
     * PNG. [noWatermark] leaves the watermark out of this save (after a reward video).
     */
    fun save(noWatermark: Boolean = false) {
        // The preview stops before anything else, even when the method then returns early.
        player?.pause()
        val source = mediaSource ?: return
        // For a photo the uri is decoded as a file path; if decoding fails, save returns before
        // save mode or the progress dialog start.
        val bitmap = if (getSource() == "photo") BitmapFactory.decodeFile(source.uri) ?: return else null
        val exporter = vv_media.mediaSaveUtil
        vv_media.enterSaveMode()
        // The exporter's paused flag carries noWatermark for this save.
        exporter.paused = noWatermark
        // The start time lets onSaved report how long the save took.
        exporter.listener = ExportCallback(System.currentTimeMillis())
        progressDialog.show(vv_media)
        // The .png and the .mp4 share this millisecond-based base name.
        val name = "filto_" + System.currentTimeMillis()
        if (bitmap != null) {
            exporter.saveBitmap(AppUtils.getFiltoFilePath(this, "$name.png"), bitmap)
        } else {
            // With no trim end, C.TIME_UNSET is passed on as Long.MIN_VALUE; a missing clip start
            // becomes 0.
            val end = player?.clipEnd ?: C.TIME_UNSET
            exporter.startExport(this, source.uri, AppUtils.getFiltoFilePath(this, "$name.mp4"),
                player?.clipStart ?: 0L, if (end == C.TIME_UNSET) Long.MIN_VALUE else end)
        }
    }

    fun setSaving(saving: Boolean) {
        this.saving = saving
    }

    fun onSaveFinished() {
        setSaving(false)
        // A cancelled export leaves the preview as onSaved does.
        vv_media.reinitFilters()
        // Passes false while the screen is in the background and true otherwise.
        player?.play(!inBackground)
    }

    override fun onSaveCancel() {
        vv_media.mediaSaveUtil.cancelExport()
    }

    fun showUnlockDialog() {
        proPop.show()
    }

    // The pro dialog's buy button: no billing library, the plan stays unpaid.
    override fun onLabelChanged(labelText: String?) {
    }

    // The reward popup's action: a reward video, and once rewarded, this save without the watermark.
    override fun onPathSelected(targetPath: String) {
        // The popup shows a loading state until the ad closes or fails.
        rewardPop.showLoading()
        AdManager.showRewardVideo(this, object : AdController.VideoAdListener {
            override fun onAdClosed(rewarded: Boolean) {
                rewardPop.dismiss()
                // Only a rewarded close hides the hint and saves again without the watermark; a
                // plain close just dismisses the popup.
                if (rewarded) {
                    proHint.dismiss()
                    save(true)
                }
            }

            // A failed ad leaves the popup open with a retry state.
            override fun onAdFailed(error: String?) = rewardPop.showRetry()
        })
    }

    // Effect requests run one at a time, in order: building a held effect takes a while.
    private val effectLock = Mutex()

    /**
     * A held effect is built and added to the preview with its time window (µs) open from its
     * position; its release closes that window; null (undo) takes the last effect off.
     */
    private suspend fun applyEffect(info: EffectViewModel.EffectPositionInfo?) {
        if (info == null) {
            // The last effect is removed and destroyed inside runOnGlThread, the same way the
            // other branch changes effect windows.
            vv_media.runOnGlThread(Runnable { vv_media.effectFilters.pollLast()?.destroy() })
        } else if (info.effectOpened) {
            // Loading suspends; with no effect data or no loaded filter, nothing is added and no
            // render is requested.
            val filter = info.effectData?.let { EffectLoader.loadEffectAsync(it) } ?: return
            // Long.MIN_VALUE marks the window as still open: pressed at 2,000,000 µs it holds
            // [2000000, MIN_VALUE], and a release at 3,500,000 turns it into [2000000, 3500000].
            filter.frameTimes.add(longArrayOf(info.position, Long.MIN_VALUE))
            vv_media.addEffectFilter(filter)
        } else {
            vv_media.runOnGlThread(Runnable {
                // Only a window that is still open is closed, so a second release cannot move an
                // end that is already set.
                vv_media.effectFilters.peekLast()?.frameTimes?.peekLast()?.takeIf { it[1] == Long.MIN_VALUE }?.set(1, info.position)
            })
        }
        // A render is requested after each change so the preview updates even while paused.
        vv_media.requestRender()
    }

    private fun setLoading(loading: Boolean) {
        pb_edit_loading.visibility = if (loading) View.VISIBLE else View.GONE
    }

    private fun setProcessing(processing: Boolean) = setLoading(processing)

    /**
     * Ends the loading shown by applyFilter and logs the filter; the only caller passes null for
     * the layer.
     */
    private fun applyContentFilter(content: Content, layer: FilterLayer?) {
        setLoading(false)
        AppUtils.logDefault(msg = "filter applied==${content.groupName}==${layer?.packageName}")
    }

    // The removed filter's layers go with it.
    private fun refreshFilterList() {
        filterLayers.clear()
        selectedContent = null
    }

    override fun onResume() {
        super.onResume()
        // Cleared on resume so save completion and onSaveFinished restart playback again.
        inBackground = false
    }

    override fun onPause() {
        super.onPause()
        // Set before pausing so a save finishing in the background leaves playback paused.
        inBackground = true
        player?.pause()
    }

    override fun onDestroy() {
        // Drops export callbacks posted but not yet run, so they do not touch the screen after it
        // is destroyed.
        handler.removeCallbacksAndMessages(null)
        player?.release()
        super.onDestroy()
    }

    suspend fun applyFilter(content: Content?) {
        if (content != null) {
            // A lockType of 2 shows the unlock dialog yet does not stop the filter from being
            // applied.
            if (content.lockType == 2) {
                showUnlockDialog()
            }
            // Loading ends in the task's applyContentFilter call or, when parsing fails, just
            // below.
            setLoading(true)
            EventTracker.trackUseOperation("filter", getSource(), this)
            // The "free" value is true for every lockType except 2.
            EventTracker.track(
                "n_click_filter",
                this,
                "name",
                content.groupName,
                "package_name",
                content.packageName,
                "source",
                getSource(),
                "free",
                content.lockType != 2
            )
            // Parsing suspends and is sized to the preview's sample window.
            val finalContentFilter = FilterParser.parseFilterAsync(
                content, getSource(),
                findViewById<VideoView>(R.id.vv_media).sampleWindowWidth,
                findViewById<VideoView>(R.id.vv_media).sampleWindowHeight
            )
            // A layer is recorded even when parsing returned null; its last flag marks content
            // with lockType 2.
            filterLayers.add(
                FilterLayer(
                    finalContentFilter,
                    content.groupName,
                    content.packageName,
                    false,
                    content.lockType == 2
                )
            )
            // No task applies a filter that failed to parse, so its loading ends here.
            if (finalContentFilter == null) {
                setLoading(false)
            }
            val task = Runnable {
                if (finalContentFilter != null) {
                    selectedContent = content
                    applyContentFilter(content, null)
                    findViewById<VideoView>(R.id.vv_media).applyCommonFilter(finalContentFilter)
                }
            }
            // For a prepared video the filter takes effect at the next onPosition call; otherwise
            // it is applied right away on this thread.
            if (isPlayerPrepared) {
                pendingQueue.add(task)
            } else {
                task.run()
            }
        } else {
            // Null content clears the loading state, the recorded layers and the preview's common
            // filter.
            setProcessing(false)
            refreshFilterList()
            findViewById<VideoView>(R.id.vv_media).clearCommonFilter()
        }
        // A video whose player is not yet prepared is paused after every filter change.
        if (!isPlayerPrepared) {
            if (getSource().equals("video", ignoreCase = true)) {
                if (player != null) {
                    player!!.pause()
                }
            }
        }
    }

    /**
     * Receives exporter results; all UI work is posted to the main handler.
     */
    private inner class ExportCallback constructor(private val startTime: Long) : VideoExporter.ExportListener {
        override fun onSaved(path: String) {
            // These two fields are set before the post, on whichever thread calls onSaved.
            finished = true
            savedPath = path
            handler.post{
                mediaScanner.scan(path, null)
                EventTracker.track("share_page", this@ActivityMediaEdit, "source", getSource())
                // Milliseconds become seconds for tracking: 4,500 ms is reported as 4.5.
                val savingTime = System.currentTimeMillis() - startTime
                EventTracker.track(
                    "Saving_time",
                    this@ActivityMediaEdit,
                    "time",
                    savingTime / 1000f,
                    "source",
                    getSource(),
                    "mediaDuration",
                    mediaSource!!.duration
                )
                setSaving(true)
                // Rebuilds the preview's filters after save mode, before playback resumes.
                findViewById<VideoView>(R.id.vv_media).reinitFilters()
                val player: ExoPlayerWrapper? = player
                if (player != null) {
                    // Seeking to the current position refreshes the frame without moving playback.
                    player.seekTo(player.getPosition())
                    if (inBackground) {
                        player.pause()
                    } else {
                        player.play(true)
                    }
                }
            }
        }

        override fun onComplete() {
            handler.post {
                // The progress dialog closes before onSaveFinished resumes the preview.
                progressDialog.dismiss()
                onSaveFinished()
            }
        }

        override fun onProgress(progress: Float) {
            handler.post{ progressDialog.setProgress(progress) }
        }

        override fun onError(e: Exception) {
            AppUtils.logDefault(msg = "saveError==" + e.message)
            val message = e.message
            // The cause falls back to "unknown" when the exception has no message.
            EventTracker.track(
                "Saving_error",
                this@ActivityMediaEdit,
                "cause",
                if (message == null) "unknown" else message,
                "source",
                getSource(),
                "mediaDuration",
                mediaSource!!.duration
            )
            // Nothing more comes from a failed export: the progress closes and the preview resumes.
            onComplete()
        }
    }

    private val timeFormat by lazy {
        SimpleDateFormat("mm:ss", Locale.ENGLISH)
    }

    private val pulse by lazy {
        // Relative to self, so the view scales from 1.0 to 1.2 around its center.
        val scaleAnimation = ScaleAnimation(
            1.0f,
            1.2f,
            1.0f,
            1.2f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
        // 600 ms each way, and with reverse repeat one grow-and-shrink pulse takes 1200 ms,
        // repeating until the animation is cancelled.
        scaleAnimation.setDuration(600)
        scaleAnimation.setRepeatCount(Animation.INFINITE)
        scaleAnimation.setRepeatMode(Animation.REVERSE)
        scaleAnimation.setInterpolator(AccelerateInterpolator())
        scaleAnimation
    }

    private val helper by lazy {
        FilterHelper()
    }
}
