package app.filto.core.base.lib.layer

import gpu.filter.GpuFilter

/**
 * One filter applied on the edit screen: the parsed GL filter (null when parsing failed), the
 * group and package it came from, and whether it is pro content.
 */
data class FilterLayer(
    val filter: GpuFilter?,
    val groupName: String,
    val packageName: String,
    val flag: Boolean,
    val isPro: Boolean
)
