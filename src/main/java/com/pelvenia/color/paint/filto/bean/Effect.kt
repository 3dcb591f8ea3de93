/*
 * Describes one effect as a leaf BaseNode whose equality and hash cover every property, including
 * the @Transient fields for local and download state. Changing any var, progress included, changes
 * equality and the hash code.
 */
package com.pelvenia.color.paint.filto.bean

import com.chad.library.adapter.base.entity.node.BaseNode

data class Effect(
    @Transient var isLocalRes:Boolean,
    @Transient var sequence:Int,
    @Transient var parentDirName:String = "",//上级目录名
    @Transient var progress: Float= 0f,//下载进度
    var titleName:String = "",
    var name :String = "",
    var free:Boolean = false,
    @Transient var color:Int,
    var effectConfig: EffectConfig?
): BaseNode(){
    override fun equals(other: Any?): Boolean {
        // A shared reference returns true at once; otherwise every field must match, with progress
        // compared through Float.compare.
        return if (this === other) {
            true
        } else other is Effect && isLocalRes == other.isLocalRes && sequence == other.sequence &&
                parentDirName == other.parentDirName && java.lang.Float.compare(
            progress,
            other.progress
        ) == 0 && titleName == other.titleName &&
                name == other.name && free == other.free && color == other.color &&
                effectConfig == other.effectConfig
    }

    /**
     * Null children make each effect a leaf node.
     */
    override val childNode: MutableList<BaseNode>?
        get() = null

    override fun hashCode(): Int {
        var result = if (isLocalRes) 1 else 0
        result = result * 31 + sequence
        result = 31 * result + parentDirName.hashCode()
        // floatToIntBits matches Float.compare, so NaN hashes consistently and 0.0 and -0.0 stay
        // distinct.
        result = 31 * result + java.lang.Float.floatToIntBits(progress)
        result = 31 * result + titleName.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + if (free) 1 else 0
        result = 31 * result + color
        // A null effectConfig contributes 0 to the hash.
        result = 31 * result + if (effectConfig == null) 0 else effectConfig.hashCode()
        return result
    }
}
