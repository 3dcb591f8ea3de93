/*
 * Pairs a named filter entry with its nullable list of Param settings.
 */
package com.pelvenia.color.paint.filto.bean

data class Json(
    var params: List<Param>? = listOf(),    //效果滤镜配置数组
    var name: String? = ""
)
