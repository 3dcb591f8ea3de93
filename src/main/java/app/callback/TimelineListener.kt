/*
 * Callbacks for transform, seek, range change and selection, and drag start and end.
 */
package app.callback

interface TimelineListener {

    fun onTransform(offsetX: Int, offsetY: Int, r: Int, s: Float)
    fun onSeek(position: Long)

    fun onRangeChanged(startTime: Long, endTime: Long, dur: Float)

    fun onRangeSelected(start: Long, end: Long)

    fun onDragStart()
    fun onDragEnd()
}
