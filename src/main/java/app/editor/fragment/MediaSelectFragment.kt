/*
 * Shows a three-column grid of the device's photos or videos from MediaStore and opens the picked
 * item in the media editor. newInstance stores the media type in the fragment arguments. When the
 * fragment first resumes, loadMedia builds the adapter and grid once. It then runs queryMediaAsync
 * on a background dispatcher, which calls queryPhotos or queryVideos, inserts full-row spacer
 * items and hands the list to the adapter. A click logs an event, passes the chosen MediaSource to
 * the edit activity and finishes the host activity.
 */
package app.editor.fragment

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.editor.adapter.MediaAdapter
import app.ui.decoration.MediaItemDecoration
import app.display.util.DisplayMetricsUtil.getFragmentDeviceWidth
import app.display.util.DisplayMetricsUtil.getRealScreenHeight
import app.media.thumbnail.ChannelHelper
import app.media.thumbnail.EventTracker
import app.media.thumbnail.AppUtils.logDefault
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.pelvenia.color.paint.filto.activity.ActivityMediaEdit
import com.pelvenia.color.paint.filto.bean.MediaSource
import com.video.editor.filto.cn.R
import kotlinx.android.synthetic.main.frag_media_sel.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.LinkedList

class MediaSelectFragment(layoutId: Int = R.layout.frag_media_sel): Fragment(layoutId),OnItemClickListener {
    /**
     * Read from the arguments when the fragment resumes. While it is null, no query runs and item
     * clicks send no tracking event.
     */
    private var mediaType: String ?= null
    companion object Factory {
        /**
         * Stores the type under "media_type", the same key the init block reads back. Only "photo"
         * and "video" make queryMediaAsync return any rows.
         */
        fun newInstance(type: String): MediaSelectFragment {
            val bundle = Bundle()
            bundle.putString("media_type", type)
            // 生成Fragment实例
            val fragment = MediaSelectFragment()
            // 设置参数
            fragment.setArguments(bundle)
            return fragment
        }
    }
    /**
     * Created on the first loadMedia call and reused by every later call.
     */
    private var adapter: MediaAdapter ?= null
    private var cellSize = 1

    init {
        // launchWhenResumed starts this block once, when the fragment first reaches the resumed
        // state, so the arguments and the layout views that loadMedia touches already exist.
        this.lifecycleScope.launchWhenResumed {
            mediaType = arguments?.getString("media_type")
            mediaType?.let {
                logDefault("media sel==$mediaType")
                loadMedia(it)
            }
        }
    }

    /**
     * Only the first call sets up the grid. Every call then clears the empty view and shows the
     * progress bar while the query runs. Afterwards it shows either the list with spacers or the
     * empty layout when no rows come back.
     */
    suspend fun loadMedia(type: String) {
        if (adapter == null) {
            // cellSize holds one third of the fragment width, which is the pixel size of a
            // thumbnail cell, not the grid's column count. The grid column count is the literal 3
            // used below. addAdSpacers reads this value, so it must be set before any spacers are
            // added.
            cellSize = (getFragmentDeviceWidth() / 3f).toInt()
            adapter = MediaAdapter(thumbSize = cellSize).apply {
                setOnItemClickListener(this@MediaSelectFragment)
            }
            rl_media.addItemDecoration(MediaItemDecoration())
            val gridLayoutManager = GridLayoutManager(context, 3, RecyclerView.VERTICAL, false)
            // An item whose beanType is anything other than "normal", compared ignoring case,
            // takes all 3 spans so it fills a whole row. Every other position takes one cell.
            gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup(){
                override fun getSpanSize(position: Int): Int {
                    return if (adapter?.getItemOrNull(position) is MediaSource
                        && !(adapter!!.getItemOrNull(position) as MediaSource).beanType.equals("normal", true)){
                        gridLayoutManager.spanCount//广告位占满一行
                    }else{
                        1
                    }
                }

            }
            rl_media.layoutManager = gridLayoutManager
            rl_media.adapter = adapter
            // The whole result arrives from a single query, so the adapter's load-more paging is
            // switched off.
            adapter!!.loadMoreModule.isEnableLoadMore = false
        }
        adapter!!.removeEmptyView()
        pb_media_loading.visibility = View.VISIBLE
        val list = queryMediaAsync(0, type)
        pb_media_loading.visibility = View.GONE
        if (list.size > 0){
            // Spacers are inserted before setNewInstance, so the positions seen by the span lookup
            // already include them.
            addAdSpacers(list)
            adapter?.setNewInstance(list)
        }else{
            adapter?.setEmptyView(R.layout.adapter_media_empty)
        }
    }

    /**
     * Returns without changes when there is no context or when ChannelHelper does not allow the
     * current channel.
     */
    fun addAdSpacers(list: MutableList<MediaSource>){
        val ctx = context ?: return
        if (ChannelHelper.isChannelAllowed(ctx).not()){
            return
        }
        // With a screen height of 2340 px and cellSize 360, integer division gives 6 rows per
        // screen. Times 3 columns, that is a step of 18 cells.
        val step = ctx.getRealScreenHeight() / cellSize * 3//约每屏的cell数添加一个广告位
        // The range is built once from the size before any insertion, and i / step counts the
        // spacers already inserted ahead of i. For 40 items with step 18, spacers land at indices
        // 0, 19 and 38.
        for (i in 0 until list.size step step){
            list.add(i + (i / step), MediaSource("", "", beanType = "ad"))
        }
    }

    fun queryPhotos(): MutableList<MediaSource>{
        val sourceList = LinkedList<MediaSource>()
        val mimeTypes = arrayOf("image/jpeg", "image/png", "image/bmp")
        // If building the projection throws, the projection is null, and ContentResolver.query
        // then returns all columns.
        val imageProjection = try {
            arrayOf(
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT
            )
        }catch (ex: Exception){
            null
        }

        // Each ? is bound in order to one of the three mime types. Rows come back ordered by
        // modification time, newest first.
        val selection = "mime_type=? or mime_type=? or mime_type=? "
        val cursor = context?.contentResolver?.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageProjection, selection,
            mimeTypes, MediaStore.Images.Media.DATE_MODIFIED + " desc "
        )
        cursor?.run {
            logDefault("image media start==")
            while (moveToNext()){
                val imagePath = getString(getColumnIndex(MediaStore.Images.Media.DATA))
                val dateModifiedColumn = getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED)
                // A missing date column falls back to 0, and missing width or height columns fall
                // back to -1.
                val dateModified = if (dateModifiedColumn != -1) getLong(dateModifiedColumn) else 0L
                val widthColumn = getColumnIndex(MediaStore.Images.Media.WIDTH)
                val heightColumn = getColumnIndex(MediaStore.Images.Media.HEIGHT)
                val width = if (widthColumn != -1) getInt(widthColumn) else -1
                val height = if (heightColumn != -1) getInt(heightColumn) else -1
                // Photos get 0 in the argument slot where videos pass their duration.
                sourceList.add(MediaSource(imagePath, "photo", dateModified, 0, width, height))
            }
            logDefault("image query count==$count")
            // The cursor is closed after every row is read. With no context the cursor is null and
            // the list stays empty.
            close()
        }
        return sourceList
    }

    fun queryVideos(): MutableList<MediaSource>{
        val sourceList = LinkedList<MediaSource>()
        val mimeTypes = arrayOf("video/mp4", "video/3gpp", "video/quicktime")
        val videoProjection = try {
            // From Android Q the provider supplies duration and orientation columns. Older
            // releases read those two values from the file itself further down.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                arrayOf(
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DATE_MODIFIED,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.WIDTH,
                    MediaStore.Video.Media.HEIGHT,
                    MediaStore.Video.Media.ORIENTATION
                )
            } else {
                arrayOf(
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DATE_MODIFIED,
                    MediaStore.Video.Media.WIDTH,
                    MediaStore.Video.Media.HEIGHT
                )
            }

        }catch (ex: Exception) {
            logDefault("queryVideo==${ex.message}")
            null
        }

        val selection = "mime_type=? or mime_type=? or mime_type=? "
        val cursor = context?.contentResolver?.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection, selection,
            mimeTypes, MediaStore.Video.Media.DATE_MODIFIED + " desc "
        )
        cursor?.run {
            logDefault("video media start==")
            while (moveToNext()) {
                val dataColumn = getColumnIndex(MediaStore.Video.Media.DATA)
                // Rows without a path column are skipped entirely.
                if (dataColumn == -1) continue;
                val videoPath = getString(dataColumn)
                //Q以下通过MediaMetadataRetriever读取旋转角度和时长
                val mmr = try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        MediaMetadataRetriever().apply {
                            setDataSource(videoPath)
                        }
                    } else {
                        null
                    }
                } catch (ex: Exception) {
                    logDefault(ex.message?: "setDataSource error")
                    null
                }
                val dateModifiedColumn = getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED)
                val dateModified = if (dateModifiedColumn != -1) getLong(dateModifiedColumn) else 0L
                val rotation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The orientation column is looked up by its literal name, and 0 is used when
                    // the provider lacks it.
                    getColumnIndex("orientation").let { orientationColumn ->
                        if (orientationColumn == -1) 0 else getInt(orientationColumn)
                    }
                } else {
                    try {
                        logDefault("mmr==rotation")
                        // The rotation metadata string is parsed as an Int. A missing value gives
                        // 0, and a parse failure is caught and also gives 0.
                        mmr?.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                            ?.toInt() ?: 0
                    } catch (ex: Exception) {
                        0
                    }
                }
                val duration = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val durationColumn = getColumnIndex(MediaStore.Video.Media.DURATION)
                    if (durationColumn != -1) getLong(durationColumn) else 0L
                } else {
                    try {
                        logDefault("mmr==duration")
                        val t =
                            mmr?.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        // A null or empty duration string gives 0L. A non-numeric one throws,
                        // which is caught and also yields 0L.
                        if (t.isNullOrEmpty()) 0L else t.toLong()
                    } catch (ex: Exception) {
                        0L
                    }
                }
                val widthColumn = getColumnIndex(MediaStore.Video.Media.WIDTH)
                val heightColumn = getColumnIndex(MediaStore.Video.Media.HEIGHT)
                val width = if (widthColumn != -1) getInt(widthColumn) else -1
                val height = if (heightColumn != -1) getInt(heightColumn) else -1
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // The retriever is released after both values are read, before the next row
                    // opens another one.
                    mmr?.release()
                }
                //旋转90/270度时宽高互换
                if (rotation == 90 || rotation == 270) {
                    // A 1920x1080 clip with rotation 90 is stored as width 1080 and height 1920,
                    // its displayed size. The rotation value itself is still passed along.
                    sourceList.add(
                        MediaSource(
                            videoPath,
                            "video",
                            dateModified,
                            duration,
                            height,
                            width,
                            rotation
                        )
                    )
                } else {
                    sourceList.add(
                        MediaSource(
                            videoPath,
                            "video",
                            dateModified,
                            duration,
                            width,
                            height,
                            rotation
                        )
                    )
                }
            }
            logDefault("video query count==$count")
            close()
        }
        return sourceList
    }

    /**
     * Runs both cursor queries on Dispatchers.Default, off the main thread. It returns an empty
     * list when there is no context or the type is neither "photo" nor "video".
     */
    suspend fun queryMediaAsync(offset: Int, type: String):
            MutableList<MediaSource> {
        return withContext(Dispatchers.Default){
            LinkedList<MediaSource>().apply {
                context?.run {
                    if (type == "photo"){
                        addAll(queryPhotos())
                    }
                    if (type == "video"){
                        addAll(queryVideos())
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // Empties the adapter's backing list before the fragment is torn down.
        adapter?.data?.clear()
        super.onDestroy()
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // A position with no item ends the click without doing anything.
        val source = (adapter.getItemOrNull(position) as MediaSource?)?: return
        val act = activity?: return
        (mediaType)?.let {
            EventTracker.track("n_click_media", act, "click_type", it)
        }
        // The MediaSource goes in as the "bean" extra. The host activity is finished right after
        // starting the editor, so the picker is not returned to.
        Intent(act, ActivityMediaEdit::class.java).apply {
            putExtra("bean", source)
            act.startActivity(this)
            act.finish()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
