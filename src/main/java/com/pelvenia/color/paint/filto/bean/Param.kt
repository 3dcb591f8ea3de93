/*
 * Holds mutable, nullable string settings that default to empty text rather than null.
 */
package com.pelvenia.color.paint.filto.bean

data class Param(var effect: String? ="",
                 var fsh: String? = "",
                 var texture: String? = "",
                 var overlayVideo: String? = "",
                 var blendFilter: String? = "",
                 var cropFilter: String? = "")
