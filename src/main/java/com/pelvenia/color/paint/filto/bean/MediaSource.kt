/*
 * Carries one media item's URI, type, date, duration, size and rotation; it can be parcelled and
 * sorted by date.
 */
package com.pelvenia.color.paint.filto.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the Parcelable code from the constructor properties, including the mutable
 * ones.
 */
@Parcelize
data class MediaSource(val uri: String,
                       val type: String,
                       val dateModify: Long = 0,
                       val duration: Long = 0,
                       var width: Int = 0,
                       var height: Int = 0,
                       var rotation: Int = 0,
                       var beanType: String = "normal"): Comparable<MediaSource>, Parcelable {


    // Orders by modification date, newest first
    override fun compareTo(other: MediaSource): Int {
        // With this at 5 and other at 9 it returns 1, so this sorts after other; equal dates give
        // 0.
        return if (other.dateModify > this.dateModify) 1 else if (other.dateModify < this.dateModify) -1 else 0
    }
}
