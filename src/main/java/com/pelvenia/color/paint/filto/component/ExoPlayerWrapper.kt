package com.pelvenia.color.paint.filto.component

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Surface
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.pelvenia.color.paint.filto.bean.MediaClip

/**
 * The edit screen's video player: ExoPlayer decoding into the preview's input Surface, looping
 * over the applied clip (ms), reporting its position (µs) every frame interval while it exists.
 */
class ExoPlayerWrapper(context: Context, uri: String, surface: Surface) : Player.Listener {

    interface PlaybackListener {
        fun onPosition(positionUs: Long)
        // The clip end was reached and playback went back to the clip start.
        fun onMediaEnd(positionUs: Long)
        fun onPaused()
    }

    val player: SimpleExoPlayer = SimpleExoPlayer.Builder(context).build()
    var listener: PlaybackListener? = null
    var prepared = false
        private set

    var clipStart = 0L
        private set
    /**
     * TIME_UNSET means no clip end, so playback runs to STATE_ENDED, which also restarts the clip.
     */
    var clipEnd = C.TIME_UNSET
        private set
    // The clip being dragged in the trim panel, previewed until applied or cancelled.
    private var pendingClip: MediaClip? = null
    private val handler = Handler(Looper.getMainLooper())
    private val ticker = object : Runnable {
        override fun run() {
            // While a clip is previewed, its end takes the place of the applied one.
            val end = pendingClip?.rightPosition ?: clipEnd
            if (end != C.TIME_UNSET && player.currentPosition >= end) {
                restartClip()
            }
            // Converts ms to µs, so 1500 ms is reported as 1500000 µs.
            listener?.onPosition(player.currentPosition * 1000)
            // Reschedules every 30 ms until release removes it.
            handler.postDelayed(this, 30)
        }
    }

    init {
        player.setVideoSurface(surface)
        player.addListener(this)
        player.setMediaItem(MediaItem.fromUri(uri))
        player.prepare()
        // Playback starts as soon as the player is ready.
        player.playWhenReady = true
        handler.post(ticker)
    }

    fun play(play: Boolean) {
        player.playWhenReady = play
    }

    fun pause() {
        player.pause()
    }

    fun seekTo(positionMs: Long) {
        // Earlier positions are raised to the clip start; later ones are not capped at the clip
        // end.
        player.seekTo(positionMs.coerceAtLeast(pendingClip?.leftPosition ?: clipStart))
    }

    fun getPosition(): Long = player.currentPosition

    fun beginEffect() {
        player.play()
    }

    fun onClipTouchEnd(clip: MediaClip) {
        pendingClip = clip
        // leftPosition is taken as ms, the unit seekTo expects.
        player.seekTo(clip.leftPosition)
        player.play()
    }

    fun applyClip() {
        pendingClip?.let {
            clipStart = it.leftPosition
            clipEnd = it.rightPosition
        }
        // Also cleared when nothing was pending; playback then returns to the applied start.
        pendingClip = null
        player.seekTo(clipStart)
    }

    fun cancelClip() {
        pendingClip = null
        player.seekTo(clipStart)
    }

    fun release() {
        // Stops the ticker first, so no later tick reads the released player.
        handler.removeCallbacks(ticker)
        player.release()
    }

    private fun restartClip() {
        val start = pendingClip?.leftPosition ?: clipStart
        player.seekTo(start)
        // The listener gets the clip start in µs.
        listener?.onMediaEnd(start * 1000)
    }

    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_READY) {
            prepared = true
        } else if (state == Player.STATE_ENDED) {
            restartClip()
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Only a requested pause is reported, not a stall while buffering or the end of the media.
        if (!isPlaying && !player.playWhenReady) {
            listener?.onPaused()
        }
    }
}
