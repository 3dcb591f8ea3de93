/*
 * Kinds of editor data, parcelable so a value can travel in a Parcel.
 */
package com.pelvenia.color.paint.filto.enum_

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
enum class EnumDataType : Parcelable {
    FILTER, EFFECT, MUSIC, STICKER
}
