/*
 * Describes one sticker or filter entry, which also acts as an expandable node in the adapter's
 * BaseNode tree. The isReportEvent flag and childNode are marked @Transient, so serializers that
 * skip transient fields leave them out, while the other fields carry the entry data. Items sort by
 * sequence alone through compareTo, so sorting a list puts them in ascending sequence order.
 */
package com.pelvenia.color.paint.filto.bean

import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.chad.library.adapter.base.entity.node.BaseNode

/**
 * 贴纸/滤镜结构类
 */
data class Item(
    @Transient
    var isReportEvent: Boolean = false,
    var id: Long = 0L,    //贴纸ID
    var name: String = "",       //贴纸名称
    var newStatus: Int = 0,      //是否显示NEW图标   ，0不显示，1显示
    var payType: String? = "",      //是否免费,付费或免费，0免费，1收费 , 图集分类类型依然是String类型
    var sequence: Int = 0,       //排序序号
    var type: String? = "",          //贴纸二级类型
    var groupName: String = "",       //贴纸组中文名，没有国际化处理
    var content: MutableList<Content>?=ArrayList(),        //贴纸图集列表
    var color: String? = "",         //defalt
    var thumbnailDynamicUrl: String? = "",    //贴纸视图视频预览图url
    var description: String? = "",    //用于获取滤镜所有为颜色RGB的比例
    var flag: String? = "",           //贴纸二级类型，滤镜下的图集类型
    var thumbnailStaticUrl: String? = "",  //贴纸视图预览图url
    var categoryId: String? = "",     //贴纸一级类型，所属图集分类id
    var subtype: String? = "",         //图集分类类型，滤镜下的图集类型
    var lockType: Int = 1,        //锁定类型  ， 0未解锁，1已解锁
    @Transient
    override var childNode: MutableList<BaseNode>? = null
) : BaseExpandNode(), Comparable<Item> {
    /**
     * Only sequence is compared. For example, sequence 2 against 5 gives a negative result, so the
     * 2 comes first. Two items with the same sequence compare as 0 even when their other fields
     * differ, unlike data-class equals.
     */
    override fun compareTo(other: Item): Int {
        return sequence.compareTo(other.sequence)
    }
}
