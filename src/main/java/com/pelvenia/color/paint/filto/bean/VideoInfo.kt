/*
 * Groups four read-only integer values about a video into one data class.
 */
package com.pelvenia.color.paint.filto.bean

data class VideoInfo(
    val adjustW: Int,
    val adjustH: Int,
    val duration: Int,
    val leftMargin: Int
)
