/*
 * Shows one filter category as a horizontal list of collapsible groups, each holding downloadable
 * filter contents. loadContent reads the group id and media type from the arguments, and
 * loadFilters fetches the items on the IO dispatcher, fills the list behind a "remove" header and
 * starts observing the shared selection. Tapping a group expands it, collapsing any other open
 * group, and scrolls it into view. Tapping a content unzips it into its cache folder if needed,
 * selects it and publishes it to the activity-scoped EffectViewModel. selectedContent and
 * selectedPosition are shared by the click path and that observer so the previous selection can be
 * cleared.
 */
package app.editor.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.display.util.DisplayMetricsUtil
import app.display.util.FileHelper
import app.editor.adapter.EffectAdapter
import app.editor.animator.EffectItemAnimator
import app.editor.viewmodel.EffectViewModel
import app.editor.viewmodel.FilterViewModel
import app.media.thumbnail.AppUtils
import app.media.thumbnail.EventTracker
import app.network.ApiClient
import app.prefs.BaseConfig
import com.chad.library.adapter.base.BaseNodeAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.pelvenia.color.paint.filto.bean.Content
import com.pelvenia.color.paint.filto.bean.Item
import com.pelvenia.color.paint.filto.view.ViewFilterDownLoad
import com.video.editor.filto.cn.R
import java.io.File
import kotlinx.android.synthetic.main.frag_filter_sub.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.awaitResponse

class FilterSubFragment(layoutId: Int = R.layout.frag_filter_sub) : BaseFragment(layoutId), OnItemClickListener {

    /**
     * Activity-scoped, so the host and every sub-page share one instance; it stays null if the
     * fragment is detached when first read.
     */
    private val filterViewModel by lazy {
        activity?.let { ViewModelProvider(it).get(FilterViewModel::class.java) }
    }

    /**
     * Holds the current selection for the whole activity; a null value means no filter, and the
     * observer in loadFilters handles that case.
     */
    private val contentViewModel by lazy {
        activity?.let { ViewModelProvider(it).get(EffectViewModel::class.java) }
    }

    /**
     * Built lazily because it reads mediaType, so its first use must come after loadContent has
     * read the arguments. The second argument is whether subStatus2 equals 1.
     */
    private val adapter : EffectAdapter by lazy {
        EffectAdapter(R.layout.adapter_filter_node_child, BaseConfig.instance.subStatus2 == 1, mediaType).apply {
            animationEnable = false
            setOnItemClickListener(this@FilterSubFragment)
        }
    }
    /**
     * Data index of the open group, or -1 when none is open; onItemClick corrects it for the rows
     * that a collapse removes.
     */
    private var expandedPosition = -1
    private var expanded : Boolean = false
    private val interpolator = LinearInterpolator()
    /**
     * 20dp in pixels, kept as a gap on the left when a tapped group is scrolled into view.
     */
    private val headerOffset = DisplayMetricsUtil.dpToPx(20f).toInt()
    private var mediaType = ""
    /**
     * Time of the last accepted tap, used for the 350 ms debounce.
     */
    private var lastClickTime = 0L

    override fun loadContent() {
        // Nothing loads without arguments; newInstance always sets them.
        arguments?.let {
            mediaType = it.getString("mediaType") ?: ""
            val lastSelectId = it.getLong("group_id")
            lifecycleScope.launch {
                loadFilters(lastSelectId)
                // Registered after loadFilters returns, so the adapter already holds its data when
                // the VIP flag is delivered.
                flagViewModel?.flagLiveData?.observe(this@FilterSubFragment, Observer { value->
                    adapter.setVip(value)
                })
            }
        }
    }

    /**
     * Content counts as downloaded only when its cache folder exists and holds filter.json, so a
     * folder without that file is downloaded again.
     */
    private fun isDownloaded(item: Content): Boolean {
        val fileDir = File(AppUtils.getContentCacheDir(item))
        if (!fileDir.exists()) {
            return false
        }
        val configFile = File(fileDir, "filter.json")
        return configFile.exists()
    }

    /**
     * Only the query runs on the IO dispatcher; the views are built back on the caller's
     * dispatcher, and the rest is skipped if the context is gone. This sets the list's adapter, so
     * it must run before any click.
     */
    suspend fun loadFilters(id: Long) {
        rl_filter_sub.itemAnimator = itemAnimator
        val filters = withContext(Dispatchers.IO) {
            filterViewModel?.getItemsByCategory(id)
        }
        // The spinner is hidden whether or not any filters came back.
        pb_filter_loading?.visibility = View.GONE
        val ctx = context ?: return
        val headerView = LayoutInflater.from(ctx).inflate(R.layout.adapter_filter_remove, rl_frag_filter_sub_container, false)
        // Tapping the header clears the selection by publishing null.
        headerView.setOnClickListener {
            sdk.tracking.ClickTracker.trackViewClick(it)
            contentViewModel?.contentLiveData?.value = null
        }
        // Vertical wrap-content container that takes the adapter's header views.
        val headerLayout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        // 通过反射替换适配器的头布局容器
        val clazz = adapter::class.java.superclass?.superclass?.superclass
        // Walks three levels up the adapter's class chain and swaps the field named mHeaderLayout
        // (case ignored) for headerLayout. If no such class or field exists, nothing changes. This
        // must happen before addHeaderView so the header lands in this layout.
        clazz?.declaredFields?.let {
            for (field in it) {
                if (field.getName().equals("mHeaderLayout", ignoreCase = true)) {
                    field.isAccessible = true
                    field.set(adapter, headerLayout)
                    break
                }
            }
        }

        adapter.addHeaderView(headerView)
        // filters is null when the view model could not be obtained.
        adapter.setNewInstance(filters)
        rl_filter_sub.adapter = adapter
        rl_filter_sub.layoutManager = LinearLayoutManager(context,RecyclerView.HORIZONTAL,false)
        //监听选择
        contentViewModel?.contentLiveData?.observe(this, Observer {
            // Null comes from the header. The remembered content's flag is cleared, but its row is
            // rebound only when this page is visible and a group is open.
            if (it == null) {
                if (isVisible) {
                    selectedContent?.isSelect = false
                    if (expanded) {
                        if (selectedPosition != -1) {
                            // Stored positions exclude headers, so headerLayoutCount is added.
                            // With the one header, data position 3 becomes adapter position 4.
                            adapter.notifyItemChanged(selectedPosition+adapter.headerLayoutCount)
                        } else {
                            // After onPageShown resets selectedPosition, the row is found by the
                            // object itself; -1 means its group is not open.
                            selectedContent?.let { content->
                                val childPos = adapter.getItemPosition(content)
                                if (childPos != -1) {
                                    adapter.notifyItemChanged(childPos+adapter.headerLayoutCount)
                                }
                            }
                        }
                    }
                }
            } else {
                // A non-null value from any page is remembered so that this page can clear it
                // later.
                selectedContent = it
            }
        })
    }

    /**
     * Drops the stored position, because indices may have shifted, and collapses the first
     * expanded group found.
     */
    override fun onPageShown() {
        super.onPageShown()
        selectedPosition = -1
        adapter.data.apply {
            for (index in indices) {
                val item = this[index]
                if (item is Item && item.isExpanded) {
                    adapter.collapse(index)
                    break
                }
            }
        }
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // Taps within 350 ms of the last accepted one are ignored.
        if (System.currentTimeMillis() - lastClickTime < 350) {
            return //防止快速点击
        }
        lastClickTime = System.currentTimeMillis()
        val item = adapter.getItemOrNull(position)
        if (item is Content) {
            val downLoadPbView = view.findViewById<ViewFilterDownLoad>(R.id.view_filter_download_progress)
            // A visible progress view means this content is already downloading.
            if (downLoadPbView.visibility == View.VISIBLE) {
                return
            }
            val settingView = view.findViewById<View>(R.id.fl_node_child_setting)
            if (settingView.visibility == View.VISIBLE) {
                //已经选中的item点击无效
                return
            }
            val downLoadMarkIv = view.findViewById<ImageView>(R.id.iv_download)
            startDownload(item, settingView, downLoadPbView, downLoadMarkIv, position)
        } else if (item is Item) {
            // Expanding and collapsing need the node adapter.
            if (adapter !is BaseNodeAdapter) {
                return
            }
            if (item.isExpanded) {
                expanded = false
                expandedPosition = -1
                adapter.collapse(position)
            } else {
                context?.let {  EventTracker.track("n_pack_filter", it, "package_name", item.groupName, "source", mediaType)  }

                // collapse returns the number of child rows removed. If the open group sits before
                // the tapped one, the tapped index drops by that count: with group 2 open holding
                // 4 children, tapping group 8 gives index 4.
                val collapseCount = if (expandedPosition != -1) {
                    adapter.collapse(expandedPosition)
                } else 0
                expandedPosition = if (position > expandedPosition) {
                    position-collapseCount
                } else {
                    position
                }

                // Scrolls so the group's left edge lands headerOffset pixels from the list's
                // start, over 150 ms at a linear rate.
                val x = view.x.toInt() - headerOffset
                rl_filter_sub.smoothScrollBy(x,0,interpolator,150)
                expanded = true
                adapter.expand(expandedPosition)
            }
        }
    }

    /**
     * Runs in lifecycleScope, so the work ends with the fragment's lifecycle. Content that is
     * already on disk is selected at once.
     */
    private fun startDownload(item: Content, viewSelect: View, viewProgress: ViewFilterDownLoad, iconDownload: ImageView, position: Int) {
        lifecycleScope.launch {
            if (isDownloaded(item)) {
                selectItem(viewSelect, item, position)
                return@launch
            }
            viewProgress.visibility = View.VISIBLE
            iconDownload.visibility = View.GONE
            val result = withContext(Dispatchers.IO) {
                try {

                    // A null contentUrl throws here, and the catch below turns that into a
                    // failure.
                    val call = ApiClient.service.downloadFile(item.contentUrl!!)
                    // 下载文件
                    val response = call.awaitResponse()
                    return@withContext response.body()?.let { body ->
                        val ctx = context ?: return@withContext false
                        val zipFile = File(ctx.cacheDir.absolutePath + File.separator + item.name)
                        // Progress is written to both the item and the view, so a rebound row can
                        // show it.
                        val downLoadFlag = FileHelper.downloadTo(zipFile, body) { progress->
                            item.progress = progress
                            viewProgress.progress = progress
                        }
                        // Success needs both a complete write and a successful unzip; unzipping
                        // runs only after a successful write.
                        downLoadFlag && FileHelper.unzipTo(zipFile, AppUtils.getContentCacheDir(item))
                    } ?: false
                } catch (e: Exception) {
                    // Any exception is logged with the content name and treated as a failed
                    // download.
                    AppUtils.logDefault("downLoadError==" + item.name + "==" + e.message)
                    return@withContext false
                }
            }
            viewProgress.visibility = View.GONE
            // On success the failure mark is cleared and the content is selected. On failure the
            // download icon returns with the error image and downLoadFailed is set.
            if (result) {
                item.downLoadFailed = false
                selectItem(viewSelect, item, position)
            } else {
                iconDownload.visibility = View.VISIBLE
                iconDownload.setImageResource(R.drawable.filto_android100_76)
                item.downLoadFailed = true
            }
        }
    }

    /**
     * Data index of the selected content, headers excluded, or -1 when it is unknown.
     */
    private var selectedPosition = -1
    private var selectedContent : Content?=null
    /**
     * Clears the previous selection and then marks the new one. An old content whose group is
     * closed only has its flag cleared.
     */
    private fun selectItem(viewSelect: View, item: Content, position: Int) {
        selectedContent?.let {
            if (it != item) {
                // An old row still in this page's list (its group open) is refreshed explicitly,
                // whatever its displayName; a collapsed group's rows are rebound when it opens.
                if (adapter.getItemPosition(it) == -1) {
                    it.isSelect = false
                } else {
                    it.isSelect = false
                    // When the stored position is unknown, the old row is looked up by the object.
                    if (selectedPosition == -1) {
                        selectedPosition = adapter.getItemPosition(it)
                    }
                    if (selectedPosition != -1) {
                        adapter.notifyItemChanged(selectedPosition + adapter.headerLayoutCount)
                    }
                }
            }
        }
        // The tapped row's overlay is shown directly, without a rebind.
        viewSelect.visibility = View.VISIBLE
        item.isSelect = true
        selectedContent = item
        selectedPosition = position
        // Publishing reaches this page's observer, which only remembers the content, and every
        // other observer of the shared model.
        contentViewModel?.contentLiveData?.value = item
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Created on first use in loadFilters.
     */
    private val itemAnimator : EffectItemAnimator by lazy{ EffectItemAnimator() }

    companion object Factory {
        /**
         * The keys group_id and mediaType must match the ones loadContent reads.
         */
        fun newInstance(lastSelectId: Long,  mediaType : String) : FilterSubFragment{
            val args = Bundle().apply {
                putLong("group_id", lastSelectId)
                putString("mediaType", mediaType)
            }
            return FilterSubFragment().apply {
                arguments = args
            }
        }
    }
}
