/*
 * Holds an effect's filter setting list and the location of its bundle file. Both are nullable and
 * default to empty.
 */
package com.pelvenia.color.paint.filto.bean

data class EffectConfig(
    var json: List<Json>?=listOf(),    //效果滤镜配置数组
    var bundle: String?="" //效果文件bundle包地址
)
