/*
 * Shows a trim control for one video, using the uri and duration passed in through newInstance.
 * loadContent wires the clicks and the clip view's touch callbacks, then posts work until after
 * layout so the view has its measured size before setMediaDuration and thumbnail loading run.
 * Touch start and end are relayed to an activity-scoped EventViewModel as named events. The end
 * callback stores clipStart and clipEnd, which onTimeUpdated later reads. Confirm and cancel each
 * send their own event and then call back into the hosting activity.
 */
package app.editor.fragment

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import sdk.tracking.ClickTracker
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.editor.viewmodel.EventViewModel
import app.media.thumbnail.MediaThumbnailHelper
import app.callback.FragmentListener
import com.pelvenia.color.paint.filto.bean.MediaClip
import com.pelvenia.color.paint.filto.view.ViewMediaClip
import com.video.editor.filto.cn.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class TrimFragment(layoutId: Int = R.layout.frag_trim) : BaseFragment(layoutId), View.OnClickListener {

    private var duration = 0L

    private var clipStart = 0L
    private var clipEnd = 0L

    /**
     * Each formatter uses UTC, so a millisecond count prints as elapsed time with no local offset;
     * for example, 65000 prints as "01:05".
     */
    private val durationFormat by lazy { SimpleDateFormat("mm:ss", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") } }
    private val positionFormat by lazy { SimpleDateFormat("mm:ss", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") } }
    private val minuteFormat by lazy { SimpleDateFormat("mm:ss", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") } }
    private val hourFormat by lazy { SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") } }

    /**
     * The ViewModel is scoped to the activity, so it is shared with the activity's other users of
     * EventViewModel. Because lazy caches its first result, a first access while detached leaves
     * this null for good.
     */
    private val clipViewModel: EventViewModel? by lazy { activity?.let { ViewModelProvider(it).get(EventViewModel::class.java) } }

    companion object {
        /**
         * The keys "uri" and "duration" written here must match the ones read in loadThumbnails
         * and loadContent.
         */
        fun newInstance(mediaUri: String, duration: Long): TrimFragment {
            val fragment = TrimFragment()
            val arguments = Bundle()
            arguments.putString("uri", mediaUri)
            arguments.putLong("duration", duration)
            fragment.arguments = arguments
            return fragment
        }
    }

    /**
     * 加载视频缩略图
     */
    private fun loadThumbnails() {
        arguments?.getString("uri")?.let { videoPath ->
            lifecycleScope.launch {
                // The launch runs on lifecycleScope's main dispatcher, so reading the view's size
                // here happens on the UI thread.
                val viewMediaClip = requireView().findViewById<ViewMediaClip>(R.id.view_media_clip)
                // The usable strip excludes a border bitmap on each side; for example, a 1080 px
                // view with 40 px borders leaves 1000 px for frames.
                val viewWidth = viewMediaClip.width - viewMediaClip.borderLeftBitmap.width * 2
                // The vertical offset is removed from both top and bottom, and the result is
                // truncated to an Int.
                val viewHeight = (viewMediaClip.height - viewMediaClip.frameVerticalOffset * 2).toInt()
                // This asks for 8 frames sized to the strip, and each emitted frame is handed to
                // the view as it arrives.
                MediaThumbnailHelper.extractVideoFrames(
                    context!!,
                    videoPath,
                    viewWidth,
                    viewHeight,
                    8,
                    0L,
                    Long.MIN_VALUE
                ).flowOn(Dispatchers.Main).collect { frame ->
                    view?.findViewById<ViewMediaClip>(R.id.view_media_clip)
                        ?.setThumbnailFrame(frame)
                }
            }
        }
    }

    override fun loadContent() {
        requireView().findViewById<RelativeLayout>(R.id.ll_frag_trim_container).setOnClickListener(this)
        requireView().findViewById<FrameLayout>(R.id.fl_clip_confirm).setOnClickListener(this)
        requireView().findViewById<FrameLayout>(R.id.fl_clip_cancel).setOnClickListener(this)

        // Falls back to 0 when no arguments were set.
        duration = arguments?.getLong("duration") ?: 0L
        context?.let {
            // The localized duration string is used as the format pattern, with the mm:ss text
            // filled in.
            requireView().findViewById<TextView>(R.id.tv_media_clip_duration).text = String.format(
                it.getString(R.string.duration),
                durationFormat.format(duration)
            )
        }
        requireView().findViewById<ViewMediaClip>(R.id.view_media_clip).setIOnClipViewTouchListener(object : ViewMediaClip.ClipTouchListener {
            override fun onTouchStart() {
                clipViewModel?.sendEvent(null, "event_clip_touch_start")
            }

            override fun onClipMoving(start: Float, end: Float, startTranslation: Float, endTranslation: Float) {
                requireView().findViewById<TextView>(R.id.tv_start_position).text = String.format(
                        "%s",
                        when {
                            // SimpleDateFormat treats the Float as epoch millis, so a 90_000 ms
                            // start prints "01:30"; above one hour the 24-hour UTC pattern is used.
                            start > 1000 * 60 * 60 -> {
                                hourFormat.format(start)
                            }
                            start > 1000 * 60 -> {
                                minuteFormat.format(start)
                            }
                            else -> {
                                positionFormat.format(start)
                            }
                        }
                    )

                requireView().findViewById<TextView>(R.id.tv_end_position).text = String.format(
                        "%s",
                        when {
                            end > 1000 * 60 * 60 -> {
                                hourFormat.format(end)
                            }
                            end > 1000 * 60 -> {
                                minuteFormat.format(end)
                            }
                            else -> {
                                positionFormat.format(end)
                            }
                        }
                )
                // Each label follows its handle; the end label's translation is negated so it
                // moves the opposite way.
                requireView().findViewById<TextView>(R.id.tv_start_position).translationX = startTranslation
                requireView().findViewById<TextView>(R.id.tv_end_position).translationX  = -endTranslation
            }

            override fun onTouchEnd(start: Float, end: Float) {
                // Converting Float to Long drops the fraction, so 1234.7 becomes 1234 before the
                // MediaClip is sent.
                clipStart = start.toLong()
                clipEnd = end.toLong()
                clipViewModel?.sendEvent(MediaClip(clipStart, clipEnd), "event_clip_touch_end")
            }
        })

        // post delays this until after layout, because loadThumbnails computes the frame size from
        // the view's width and height.
        requireView().findViewById<ViewMediaClip>(R.id.view_media_clip).post {
            requireView().findViewById<ViewMediaClip>(R.id.view_media_clip).setMediaDuration(duration)
            loadThumbnails()
        }
    }

    override fun onTimeUpdated(time: Long) {
        // For example, a time of 2500 gives 2.5. Whenever the result is below clipStart, -1f is
        // passed instead of the position.
        val position = time / 1000f
        view?.findViewById<ViewMediaClip>(R.id.view_media_clip)?.apply {
            if (position < clipStart) setClipPathWayRectLeft(-1f)
            else setClipPathWayRectLeft(position)
        }
    }

    /**
     * The container is registered as well but matches no branch, so its clicks are only tracked.
     */
    override fun onClick(v: View) {
        ClickTracker.trackViewClick(v)
        when(v.id) {
            R.id.fl_clip_cancel -> {
                clipViewModel?.sendEvent(null, "event_clip_cancel")
                (activity as? FragmentListener)?.apply {
                    onFragmentVisible(this@TrimFragment)
                }
            }
            R.id.fl_clip_confirm -> {
                clipViewModel?.sendEvent(null, "event_clip_apply")
                (activity as? FragmentListener)?.apply {
                    onFragmentVisible(this@TrimFragment)
                }
            }
        }
    }

    /**
     * Adds nothing beyond the base class behavior.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
