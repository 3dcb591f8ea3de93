/*
 * Runtime-kept function annotation holding an Int timeOut, readable by reflection.
 */
package com.pelvenia.color.paint.filto.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class UrlTimeOut(
    val timeOut: Int
)
