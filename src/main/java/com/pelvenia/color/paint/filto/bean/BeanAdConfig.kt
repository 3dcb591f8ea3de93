/*
 * Ad settings with defaults: inter_count 3, huawei and vivo 0.
 */
package com.pelvenia.color.paint.filto.bean

data class BeanAdConfig(

        val inter_count: Int = 3,
                    val huawei: Int = 0,
                    val vivo: Int = 0
)
