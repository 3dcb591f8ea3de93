package com.pelvenia.color.paint.filto.activity

import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import app.video.export.VideoExporter
import app.filto.core.base.lib.helper.FilterHelper
import app.filto.core.base.lib.layer.FilterLayer
import app.filto.core.base.lib.parser.ContentParser
import app.media.thumbnail.AppUtils
import app.media.thumbnail.EventTracker
import com.video.editor.filto.cn.R
import com.pelvenia.color.paint.filto.bean.Content
import com.pelvenia.color.paint.filto.component.ExoPlayerWrapper
import com.pelvenia.color.paint.filto.media.VideoView
import java.text.SimpleDateFormat
import java.util.Locale

class ActivityMediaEdit {

    suspend fun applyFilter(content: Content?) {
        if (content != null) {
            // A lockType of 2 shows the unlock dialog yet does not stop the filter from being
            // applied, and the same value is tracked as "free".
            if (content.lockType == 2) {
                showUnlockDialog()
            }
            setLoading(true)
            EventTracker.trackUseOperation("filter", getSource(), this)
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
                content.lockType == 2
            )
            val finalContentFilter = ContentParser.parseFilter(
                content, getSource(),
                (findViewById(R.id.vv_media) as VideoView).sampleWindowWidth,
                (findViewById(R.id.vv_media) as VideoView).sampleWindowHeight
            )
            filterLayers.add(
                FilterLayer(
                    finalContentFilter,
                    content.groupName,
                    content.packageName,
                    false,
                    content.lockType == 2
                )
            )
            // The filter is applied only when parsing produced a non-null result, but the layer is
            // added to filterLayers either way.
            val task = Runnable {
                if (finalContentFilter != null) {
                    selectedContent = content
                    applyContentFilter(content, null)
                    (findViewById(R.id.vv_media) as VideoView).applyCommonFilter(finalContentFilter)
                }
            }
            // When the player is prepared, the task is queued rather than run, so the filter is
            // not applied immediately in that state; otherwise it runs at once on this call.
            if (isPlayerPrepared) {
                pendingQueue.add(task)
            } else {
                task.run()
            }
        } else {
            setProcessing(false)
            refreshFilterList()
            (findViewById(R.id.vv_media) as VideoView).clearCommonFilter()
        }
        // Runs for both branches, including a null content, and pauses only for the "video" source
        // when the player is not prepared.
        if (!isPlayerPrepared) {
            if (getSource().equals("video", ignoreCase = true)) {
                if (player != null) {
                    player!!.pause()
                }
            }
        }
    }

    private inner class ExportCallback constructor(private val startTime: Long) : VideoExporter.ExportListener {
        override fun onSaved(path: String) {
            finished = true
            savedPath = path
            // Export callbacks post their UI work to the handler, so dialog and view changes run
            // on the handler's thread.
            handler.post{
                EventTracker.track("share_page", this@ActivityMediaEdit, "source", getSource())
                val savingTime = System.currentTimeMillis() - startTime
                EventTracker.track(
                    "Saving_time",
                    this@ActivityMediaEdit,
                    "time",
                    savingTime / 1000f,
                    "source",
                    getSource(),
                    "mediaDuration",
                    mediaSource!!.getDuration()
                )
                setSaving(true)
                (findViewById(R.id.vv_media) as VideoView).reinitFilters()
                // The local copy makes the null check and the later calls use the same player
                // reference.
                val player: ExoPlayerWrapper? = player
                if (player != null) {
                    // Seeking to the current position after reinitFilters keeps playback where it
                    // was.
                    player.seekTo(player.getPosition())
                    if (resumedOf) {
                        player.pause()
                    } else {
                        player.play(true)
                    }
                }
            }
        }

        override fun onComplete() {
            handler.post {
                progressDialog.dismiss()
                onSaveFinished()
            }
        }

        override fun onProgress(progress: Float) {
            handler.post{ progressDialog.setProgress(progress) }
        }

        override fun onError(e: Exception) {
            AppUtils.logDefault(msg = "saveError==" + e.message)
            val message1 = e.message
            EventTracker.track(
                "Saving_error",
                this@ActivityMediaEdit,
                "cause",
                if (message1 == null) "unknown" else e.message,
                "source",
                getSource(),
                "mediaDuration",
                mediaSource!!.getDuration()
            )
        }
    }

    /**
     * English locale keeps the minute and second digits Western regardless of the device locale.
     */
    private val timeFormat by lazy {
        SimpleDateFormat("mm:ss", Locale.ENGLISH)
    }

    private val pulse by lazy {
        // Type 1 is relative to self, so the view scales from 1.0 to 1.2 around its center.
        val scaleAnimation = ScaleAnimation(
            1.0f,
            1.2f,
            1.0f,
            1.2f,
            1,
            0.5f,
            1,
            0.5f
        )
        scaleAnimation.setDuration(600)
        // Infinite repeats in reverse mode make the 600 ms scale-up and scale-down alternate
        // without end.
        scaleAnimation.setRepeatCount(Animation.INFINITE)
        scaleAnimation.setRepeatMode(Animation.REVERSE)
        scaleAnimation.setInterpolator(AccelerateInterpolator())
        scaleAnimation
    }

    private val helper by lazy {
        FilterHelper()
    }
}
