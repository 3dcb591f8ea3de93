/*
 * Pairs a nullable Bitmap with mutable position and flag integers, all reassignable.
 */
package com.pelvenia.color.paint.filto.bean

import android.graphics.Bitmap

data class VideoThumbnailFrame(var frame: Bitmap?, var position: Int, var flag: Int)
