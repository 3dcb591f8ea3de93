/*
 * Same shape as UpdateCategory; as a data class it compares by both values.
 */
package com.pelvenia.color.paint.filto.bean

data class UpdatePackage(val latestTimestamp: Long, val existUpdateData: Boolean)
