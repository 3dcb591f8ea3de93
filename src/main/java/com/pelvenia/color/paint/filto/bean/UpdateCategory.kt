/*
 * Immutable value pairing a latest timestamp with a flag for whether update data exists.
 */
package com.pelvenia.color.paint.filto.bean

data class UpdateCategory(val latestTimestamp: Long, val existUpdateData: Boolean)
