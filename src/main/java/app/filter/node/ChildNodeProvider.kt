/*
 * Binds the second-level rows of a node-based list, view type 2, and sends each node to a binder
 * for either a Content or an Effect. Both binders load a thumbnail through Glide with rounded
 * corners, sized to the filter content dimensions. Both also show the sequence number padded to
 * two digits, show a progress overlay only while a download is partly done, and show a pro mark
 * that is always hidden when proUser is true. proUser can be changed through setProUser, and
 * cornerRadius is set once, lazily, if its start value is zero.
 */
package app.filter.node

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import app.display.util.DisplayMetricsUtil
import app.media.thumbnail.AppUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.gif.GifOptions
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pelvenia.color.paint.filto.ZApp
import com.pelvenia.color.paint.filto.bean.Content
import com.pelvenia.color.paint.filto.bean.Effect
import com.video.editor.filto.cn.R
import java.io.File
import java.util.Locale

/**
 * The layout is passed in, so the same binding logic can serve different child layouts, as long as
 * each one has the view ids used below.
 */
class ChildNodeProvider(@LayoutRes override val layoutId: Int, private var proUser: Boolean) : BaseNodeProvider() {
    /**
     * Starts as 7dp in pixels, truncated; for example, a density of 2.0 gives 14. If truncation
     * gives 0, the first bind replaces it with the dimension resource, and every later bind reuses
     * that value.
     */
    private var cornerRadius = DisplayMetricsUtil.dpToPx(7f).toInt()
    private val itemWidth = ZApp.getInstance().resources.getDimension(R.dimen.filter_content_width).toInt()
    private val itemHeight = ZApp.getInstance().resources.getDimension(R.dimen.filter_content_height).toInt()

    /**
     * Type 2 separates these child rows from ParentNodeProvider rows, which use type 1.
     */
    override val itemViewType: Int
        get() = 2

    /**
     * A node that is neither Content nor Effect is left unbound and keeps whatever the recycled
     * view last showed.
     */
    override fun convert(helper: BaseViewHolder, item: BaseNode) {
        if (item is Content) {
            bindContent(helper, item)
        } else if (item is Effect) {
            bindEffect(helper, item)
        }
    }

    private fun bindEffect(holder: BaseViewHolder, effect: Effect) {
        val ivNodeChild = holder.getView<ImageView>(R.id.iv_node_child)
        if (cornerRadius == 0) {
            cornerRadius = ivNodeChild.context.resources.getDimension(R.dimen.filter_child_corner_radius).toInt()
        }
        // The URL is the "media.url" system property, or its default, then "filto_android_", the
        // lowercased parent directory, a separator and the effect name with ".gif". For example,
        // parentDirName "Glitch" and name "g01" give ".../filto_android_glitch/g01.gif".
        val iconUrl = System.getProperty("media.url", "http://media.example/") + "filto_android_" +
                effect.parentDirName.lowercase(Locale.ENGLISH) + File.separator + effect.name + ".gif"
        // GIF frames are decoded in RGB_565, which uses fewer bytes per pixel than ARGB_8888, and
        // are scaled to the item size before being shown.
        Glide.with(ivNodeChild).asGif()
            .set(GifOptions.DECODE_FORMAT, DecodeFormat.PREFER_RGB_565)
            .load(iconUrl)
            .transform(RoundedCorners(cornerRadius))
            .override(itemWidth, itemHeight)
            .into(ivNodeChild)

        //处理下载进度
        val progressLayout = holder.getView<View>(R.id.view_effect_download_progress)
        // A progress of 0 means not started and 1 or more means finished, so the overlay shows
        // only in between; for example, 0.4 shows it.
        if (effect.progress.toDouble() == 0.0 || effect.progress >= 1) {
            progressLayout.visibility = View.GONE
        } else {
            progressLayout.visibility = View.VISIBLE
        }

        //icon status
        val index: String = String.format("%02d", effect.sequence)
        holder.setText(R.id.tv_position, index)
        // The download icon is hidden for effects that are local resources.
        if (effect.isLocalRes) {
            holder.setGone(R.id.iv_download, true)
        } else {
            holder.setGone(R.id.iv_download, false)
        }
        // The pro mark shows only when the user is not pro and the effect is not free.
        if (proUser) {
            holder.setGone(R.id.iv_pro_mark, true)
        } else {
            if (effect.free) {
                holder.setGone(R.id.iv_pro_mark, true)
            } else {
                holder.setGone(R.id.iv_pro_mark, false)
            }
        }
    }

    private fun bindContent(holder: BaseViewHolder, content: Content) {
        val ivNodeChild = holder.getView<ImageView>(R.id.iv_node_child)
        if (cornerRadius == 0) {
            cornerRadius = ivNodeChild.context.resources.getDimension(R.dimen.filter_child_corner_radius).toInt()
        }
        val progressLayout = holder.getView<View>(R.id.view_filter_download_progress)
        val iconUrl: String?
        val isGif = !content.thumbnailDynamicUrl.isNullOrEmpty()
        if (isGif) {
            iconUrl = content.thumbnailDynamicUrl
        } else {
            iconUrl = content.thumbnailStaticUrl
        }
        val requestBuilder = if (isGif) {
            Glide.with(ivNodeChild).asGif()
        } else {
            Glide.with(ivNodeChild).asDrawable()
        }
        requestBuilder
            .load(iconUrl).transform(RoundedCorners(cornerRadius)).override(itemWidth, itemHeight).into(ivNodeChild)
        //icon status
        val index: String = String.format("%02d", content.sequence)
        val tvPosition = holder.getView<TextView>(R.id.tv_position)
        tvPosition.text = index
        //处理下载进度
        if (content.progress.toDouble() == 0.0 || content.progress >= 1) {
            progressLayout.visibility = View.GONE
        } else {
            progressLayout.visibility = View.VISIBLE
        }
        val ivDownload = holder.getView<ImageView>(R.id.iv_download)
        // Whether the cache directory for this content exists decides whether it counts as
        // downloaded, which hides the download icon.
        val file = File(AppUtils.getContentCacheDir(content))
        if (file.exists()) {
            ivDownload.visibility = View.GONE
        } else {
            ivDownload.visibility = View.VISIBLE
            // For content that has not been downloaded, the icon changes to a second drawable
            // after a failed download.
            if (content.downLoadFailed) {
                holder.setImageResource(R.id.iv_download, R.drawable.filto_android100_76)
            } else {
                holder.setImageResource(R.id.iv_download, R.drawable.filto_android100_75)
            }
        }
        //选中光圈
        val settingView = holder.getView<View>(R.id.fl_node_child_setting)
        // Each bind sets the selection ring both ways, so recycled views do not keep a stale ring.
        if (content.isSelect) {
            settingView.visibility = View.VISIBLE
        } else {
            settingView.visibility = View.GONE
        }
        //Pro标记
        val ivPro = holder.getView<View>(R.id.iv_pro_mark)
        if (proUser) {
            ivPro.visibility = View.GONE
        } else {
            // Only lockType 2 counts as locked; any other value hides the mark.
            if (content.lockType == 2) {
                ivPro.visibility = View.VISIBLE
            } else {
                ivPro.visibility = View.GONE
            }
        }
    }

    /**
     * Only rows bound after this call see the new value, so the adapter must be refreshed for rows
     * already on screen to change.
     */
    fun setProUser(proUser: Boolean) {
        this.proUser = proUser
    }
}
