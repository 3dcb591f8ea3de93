/*
 * Represents one content entry as a leaf BaseNode that sorts by sequence. Equality and hashing use
 * only name and displayName, ignoring case, so entries that differ in URLs, progress or selection
 * still count as equal.
 */
package com.pelvenia.color.paint.filto.bean

import com.chad.library.adapter.base.entity.node.BaseNode

data class Content(
    @Transient var isLocalRes: Boolean = false,
    @Transient var downLoadFailed: Boolean = false,
    @Transient var isSelect: Boolean = false,
    @Transient var parentName:String = "",
    @Transient var displayName:String = "",
    @Transient var progress: Float = 0f,
    var name: String? = "",
    var tryStatus: Int? = 0,
    var sequence:Int = 0,
    var groupName:String = "",
    var packageName:String = "",
    var thumbnailDynamicUrl: String? = "",
    var contentUrl:String? = "",
    var thumbnailStaticUrl:String? = "",
    var thumbnailSquareUrl:String? = "",
    var thumbnailSquareUrlOss:String? = "",
    var lockType: Int = 1,
): BaseNode(), Comparable<Content> {
    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other is Content) {
            // The String?.equals overload with ignoreCase treats two null names as equal; "Rose"
            // and "ROSE" match.
            return (name.equals(other.name, true) && displayName.equals(other.displayName, true))
        }
        return false
    }

    override fun hashCode(): Int {
        var result = 17
        // Both names are lowercased so the hash matches the case-insensitive equals; a null name
        // adds 0.
        result = result * 31 + (name?.lowercase()?.hashCode() ?: 0)
        result = result * 31 + displayName.lowercase().hashCode()
        return result
    }

    /**
     * Orders by ascending sequence; equal sequences compare as 0.
     */
    override fun compareTo(other: Content):Int{
        return sequence.compareTo(other.sequence)
    }

    /**
     * Returning null marks this as a leaf with no children in the node tree.
     */
    override val childNode: MutableList<BaseNode>?
        get() = null
}
