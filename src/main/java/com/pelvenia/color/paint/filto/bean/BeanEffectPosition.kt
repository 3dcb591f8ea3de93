package com.pelvenia.color.paint.filto.bean

import gpu.filter.GpuFilter

/**
 * Pairs a display name and colour with the filter that applies the effect.
 */
data class BeanEffectPosition(
    val name: String,
    val color: Int,
    val gpuImageFilter: GpuFilter
)
