/*
 * Binds the top-level group rows of the filter list, view type 1, with a fixed layout, for either
 * Item or BeanEffectItem nodes. Each row shows a rounded thumbnail sized to the filter item
 * dimensions and a name. When a row is attached to the window, an exposure event is tracked once
 * per node object, and mediaType is passed as its "source" value.
 */
package app.filter.node

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.media.thumbnail.AppUtils
import app.media.thumbnail.EventTracker
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pelvenia.color.paint.filto.ZApp
import com.pelvenia.color.paint.filto.bean.BeanEffectItem
import com.pelvenia.color.paint.filto.bean.Item
import com.video.editor.filto.cn.R
import java.util.Locale

class ParentNodeProvider(private val mediaType: String) : BaseNodeProvider() {
    private val itemWidth = ZApp.getInstance().resources.getDimension(R.dimen.filter_item_width).toInt()
    private val itemHeight = ZApp.getInstance().resources.getDimension(R.dimen.filter_item_height).toInt()

    override val itemViewType: Int
        get() = 1

    override val layoutId: Int
        get() = R.layout.adapter_filter_node_parent

    override fun convert(helper: BaseViewHolder, item: BaseNode) {
        if (item is Item) {
            bindItem(helper, item)
        } else if (item is BeanEffectItem) {
            bindEffectItem(helper, item)
        }
    }

    /**
     * Effect groups always hide the new badge, so a recycled Item row does not leave it showing.
     */
    private fun bindEffectItem(holder: BaseViewHolder, item: BeanEffectItem) {
        holder.setGone(R.id.iv_new, true)
        val ivNodeThumb = holder.getView<ImageView>(R.id.iv_node_parent_thumb)
        // The cover URL is the "media.url" property, or its default, then "filto_android_", the
        // lowercased titleName and "/coverthumbnail.gif"; for example, "Retro" gives
        // ".../filto_android_retro/coverthumbnail.gif".
        val iconUrl = System.getProperty("media.url", "http://media.example/") + "filto_android_" +
                item.titleName.lowercase(Locale.ENGLISH) + "/coverthumbnail.gif"
        Glide.with(ivNodeThumb).asGif()
            .load(iconUrl)
            .transform(RoundedCorners(20))
            .override(itemWidth, itemHeight)
            .into(ivNodeThumb)
        val tvName = holder.getView<TextView>(R.id.tv_node_parent_name)
        tvName.text = item.displayName
    }

    private fun bindItem(holder: BaseViewHolder, item: Item) {
        //icon
        val ivNodeThumb = holder.getView<ImageView>(R.id.iv_node_parent_thumb)
        val iconUrl: String?
        val isGif = item.thumbnailStaticUrl.isNullOrEmpty()
        if (isGif) {
            iconUrl = item.thumbnailDynamicUrl
        } else {
            iconUrl = item.thumbnailStaticUrl
        }
        val requestBuilder = if (isGif) {
            Glide.with(ivNodeThumb).asGif()
        } else {
            Glide.with(ivNodeThumb).asDrawable()
        }
        // dontAnimate turns off Glide's transition, and RGB_565 lowers the memory used for each
        // thumbnail.
        requestBuilder
            .load(iconUrl)
            .format(DecodeFormat.PREFER_RGB_565)
            .dontAnimate()
            .transform(RoundedCorners(20))
            .override(itemWidth, itemHeight)
            .into(ivNodeThumb)
        //name
        val tvName = holder.getView<TextView>(R.id.tv_node_parent_name)
        tvName.text = item.name

        // new status
        val ivNew = holder.getView<View>(R.id.iv_new)
        // Any non-zero newStatus shows the badge.
        if (item.newStatus == 0) {
            ivNew.visibility = View.GONE
        } else {
            ivNew.visibility = View.VISIBLE
        }
    }

    /**
     * The exposure event fires on attach rather than on bind.
     */
    override fun onViewAttachedToWindow(holder: BaseViewHolder) {
        super.onViewAttachedToWindow(holder)
        // 报数 曝光时打点
        try {
            // bindingAdapterPosition counts header rows, so headerLayoutCount is subtracted to get
            // the data index; for example, position 3 with 1 header gives item 2. An index that is
            // out of range gives null and matches neither branch.
            val position = holder.bindingAdapterPosition
            val head = getAdapter()?.headerLayoutCount ?: 0
            val node = getAdapter()?.getItemOrNull(position - head)
            if (node is Item) {
                // The flag is stored on the node itself, so scrolling a row off screen and back
                // does not track it again while that node object lives.
                if (!node.isReportEvent) {
                    node.isReportEvent = true
                    EventTracker.track(
                        "n_view_filter", holder.itemView.context,
                        "package_name", node.groupName,
                        "source", mediaType
                    )
                }
            } else if (node is BeanEffectItem) {
                if (!node.isReportEvent) {
                    node.isReportEvent = true
                    EventTracker.track(
                        "n_view_effect", holder.itemView.context,
                        "package_name", node.displayName,
                        "source", mediaType
                    )
                }
            }
        } catch (e: Exception) {
            // Any failure is only logged, so an error in tracking never interrupts attaching the
            // view.
            AppUtils.logDefault(msg = "view report event error==" + e.message)
        }
    }
}
