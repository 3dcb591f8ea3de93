package com.pelvenia.color.paint.filto.bean

import gpu.filter.t

/**
 * Pairs a display name and colour with the filter class t that applies the effect.
 */
data class BeanEffectPosition(
    val name: String,
    val color: Int,
    val gpuImageFilter: t
)
