/*
 * Generic wrapper of a code and nullable payload; both are read-only outside the class.
 */
package com.pelvenia.color.paint.filto.bean

class BaseResponse<T> {
    var code: Int = 0
        private set
    var data: T? = null
        private set
}
