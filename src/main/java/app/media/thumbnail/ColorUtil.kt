/*
 * Lightens a hex color, passed without '#', by raising its HSV value and saturation.
 */
package app.media.thumbnail

import android.graphics.Color

object ColorUtil {

    fun lightenColor(color: String, amt: Int, level: Int): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(Color.parseColor("#$color"), hsv)
        var l = level
        // Levels up to 5 count as 0, so max is 6: a value of 0.4 with amt 2 becomes 0.4 + 0.6/6*2
        // = 0.6.
        if (l <= 5) l = 0

        val leftV = 1 - hsv[2]
        val leftS = hsv[1]
        val max = l + 6
        val startV = hsv[2] + leftV / max * amt
        val startS = hsv[1] + leftS / max * amt
        hsv[2] = startV
        hsv[1] = startS

        return Color.HSVToColor(hsv)
    }

}
