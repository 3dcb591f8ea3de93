/*
 * Records a local package's sort index and purchase type. Both are nullable and have no defaults,
 * so callers must pass them.
 */
package com.pelvenia.color.paint.filto.bean

data class LocalPackage(
    var sequence: Int?,  //排序索引
    var purchaseType: String?,  //收费类型，，0:免费，1:收费
)
