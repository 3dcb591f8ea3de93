/*
 * Background choice: a color string and an optional media URI.
 */
package com.pelvenia.color.paint.filto.bean

data class BeanBg(var color: String, var mediaUri: String? = null)
