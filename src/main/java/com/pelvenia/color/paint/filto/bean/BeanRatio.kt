/*
 * Holds an aspect ratio's label, selected and unselected image resources, and numeric value.
 */
package com.pelvenia.color.paint.filto.bean

data class BeanRatio(var ratioStr: String, var imageSelRes: Int, var imageUnSelRes:Int, var ratio: Float)
