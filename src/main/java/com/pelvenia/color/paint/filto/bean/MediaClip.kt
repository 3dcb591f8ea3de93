/*
 * Immutable pair of Long positions marking the left and right bounds of a clip.
 */
package com.pelvenia.color.paint.filto.bean

data class MediaClip(
    val leftPosition: Long,
    val rightPosition: Long
)
