/*
 * Holds one set of star settings as a data class, giving value equality and copy() over all twenty
 * fields.
 */
package com.pelvenia.color.paint.filto.bean

/**
 * Only shapeImg and colorImg have defaults, so callers may omit them; var fields can change after
 * construction.
 */
data class VOStarConfig(
    var starColor: String,
    var threshold: Float,
    val randomColorEnabled: Boolean,
    var shapeImg: String = "",
    val mixMode: Int,
    var colorImg: String = "",
    var starWidth: Float,
    var rotationDeg: Float,
    var autoRotation: Boolean,
    val rotationSpeed: Float,
    val useTextureColor: Boolean,
    var blur: Float,
    val defaultScale: Float,
    val offset: Float,
    val format: String,
    var blurRadius: Float,
    var edgeStrength: Float,
    var sensitivity: Float,
    var processSizeWidth: Int,
    var processSizeHeight: Int
)
