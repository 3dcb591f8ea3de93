/*
 * Pairs a nullable group name with a nullable item list, giving value equality over both fields.
 */
package com.pelvenia.color.paint.filto.bean

data class Data(
    var group:String?,
    var items:List<Item>?,
){
    override fun equals(other: Any?): Boolean {
        return if(this === other) {
            true
        }else if(other is Data){
            // List equality compares items in order using each Item's equals; two null lists are
            // also equal.
            group == other.group && items == other.items
        }else{
            false
        }
    }

    override fun hashCode(): Int {
        var result = (group?.hashCode() ?: 0)
        result = result * 31 + (items?.hashCode() ?: 0)
        return result
    }
}
