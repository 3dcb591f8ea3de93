/*
 * Describes one expandable effect group for a node-based list, with display text, colour,
 * thumbnail, its effects and child nodes.
 */
package com.pelvenia.color.paint.filto.bean

import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.chad.library.adapter.base.entity.node.BaseNode

/**
 * isReportEvent's backing field is transient, so serializers that honour that modifier skip it;
 * childNode holds this node's children.
 */
data class BeanEffectItem(
    @Transient
    var isReportEvent: Boolean = false,
    var name: String? = "",
    var titleName: String = "",
    var thumbnail: String? = "",
    var color: String = "",
    var effects: List<Effect>? = emptyList(),
    var displayName: String,
    override var childNode: MutableList<BaseNode>?,
) : BaseExpandNode()
