/*
 * Shows effects as a two-level tree built from two node providers, with parent rows spanning the
 * full width. getItemType maps each node class to a type number, and that number selects the
 * registered provider that binds the row. The VIP flag is handed to the child provider.
 */
package app.editor.adapter

import app.filter.node.ChildNodeProvider
import app.filter.node.ParentNodeProvider
import com.chad.library.adapter.base.BaseNodeAdapter
import com.chad.library.adapter.base.entity.node.BaseNode
import com.pelvenia.color.paint.filto.bean.BeanEffectItem
import com.pelvenia.color.paint.filto.bean.Content
import com.pelvenia.color.paint.filto.bean.Effect
import com.pelvenia.color.paint.filto.bean.Item

class EffectAdapter(layoutResId: Int, isVip: Boolean, mediaType: String) :
    BaseNodeAdapter(null) {
    private var isVip = isVip
    private val mediaType: String = mediaType
    private val effectProvider: ChildNodeProvider

    init {
        effectProvider = ChildNodeProvider(layoutResId, isVip)
        addFullSpanNodeProvider(ParentNodeProvider(mediaType))
        addNodeProvider(effectProvider)
        // List animations are turned off for this adapter.
        animationEnable = false
    }

    /**
     * The provider is told only when the flag actually changes, but every row is rebound either
     * way.
     */
    fun setVip(vip: Boolean) {
        if (isVip != vip) {
            isVip = vip
            effectProvider.setProUser(vip)
        }
        notifyDataSetChanged()
    }

    override fun getItemType(
        data: List<BaseNode>,
        position: Int
    ): Int {
        val baseNode = data[position]
        // Effect and Content nodes get type 2, BeanEffectItem and Item nodes get type 1, and any
        // other node class gets -1.
        return if (baseNode is Effect || baseNode is Content) {
            2
        } else if (baseNode is BeanEffectItem || baseNode is Item) {
            1
        } else {
            -1
        }
    }
}
