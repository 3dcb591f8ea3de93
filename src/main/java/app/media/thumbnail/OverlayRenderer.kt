/*
 * Draws a list of JSON-described text and photo overlays onto a transparent bitmap the size of the
 * video. renderOverlay walks the array in order: it measures each item (text through Paint
 * metrics, photos through the decoded bitmap), picks a constraint object by frame orientation,
 * lets applyConstraints place it, and then draws it. Items anchor either to the video frame or to
 * earlier items, looked up by tag in a map that renderOverlay fills as it goes, so an item can
 * only refer to items before it in the array. Sizes and offsets are authored for a 375×667 frame
 * and multiplied by one scale factor.
 */
package app.media.thumbnail

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint

import app.resource.FontLoader

import com.pelvenia.color.paint.filto.bean.Content

import java.io.File
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

import kotlin.math.abs

import org.json.JSONArray
import org.json.JSONObject

object OverlayRenderer {

    /**
     * Measured size and resolved position of one overlay item. For text, y is the baseline and the
     * glyph box spans y+ascent to y+descent, since ascent is negative; for photos, y is the top
     * edge. fontMetrics stays all zero for photos, so terms that use it add nothing there.
     */
    class OverlayLayout {
        /**
         * -1 unknown
         * 0 text
         * 1 photo
         */
        var contentType: Int = -1
        var x: Float = 0f
        var y: Float = 0f
        var width: Float = 0f
        var height: Float = 0f
        var fontMetrics: Paint.FontMetrics = Paint.FontMetrics()

        override fun toString(): String {
            return "OverLayUILayout(contentType=$contentType, x=$x, y=$y, uiWidth=$width, uiHeight=$height)"
        }
    }

    /**
     * Sets layout.x and layout.y from the constraint groups present, checked in a fixed order
     * (ver, hor, trailing, centerY, leading, bottom, centerX, top), so a later group on the same
     * axis overwrites an earlier one. width, height and fontMetrics must already be set. The
     * item's kind comes from the contentType argument, because layout.contentType is only assigned
     * after this returns. A group whose equalTo tag is missing from map, or whose type does not
     * match, leaves the value unchanged.
     */
    fun applyConstraints(layout: OverlayLayout, constraints: JSONObject, videoWidth: Int, videoHeight: Int, contentType: Int, scale: Float, map: HashMap<Int, OverlayLayout>) {
        // Items of unknown kind keep x and y at 0.
        if (contentType != 0 && contentType != 1) return
        val ver = constraints.optJSONObject("ver")
        val hor = constraints.optJSONObject("hor")
        val trailing = constraints.optJSONObject("trailing")
        val centerY = constraints.optJSONObject("centerY")
        val leading = constraints.optJSONObject("leading")
        val bottom = constraints.optJSONObject("bottom")
        val centerX = constraints.optJSONObject("centerX")
        val top = constraints.optJSONObject("top")

        if (ver != null) {
            if (contentType == 0) {
                // Puts the text baseline one descent below mid-height, e.g. height 1334 and
                // descent 5 give 672.
                layout.y = (videoHeight / 2f) + abs(layout.fontMetrics.descent)
            } else if (contentType == 1) {
                layout.y = (videoHeight / 2f) - (layout.height / 2)
            }

        }
        if (hor != null) {
            // Centres horizontally: frame width 750 and item width 200 give x = 275.
            layout.x = (videoWidth / 2f) - (layout.width / 2f)
        }
        if (trailing != null) {
            // equalTo of -1, also the default when absent, anchors to the video's right edge
            // instead of another item.
            val equalTo = trailing.optInt("equalTo", -1)
            val offset = (trailing.optDouble("offset", 0.0)).toFloat() * scale
            if (equalTo != -1) {
                val type = trailing.optString("type")
                if (map.containsKey(equalTo)) {
                    val target = map[equalTo]
                    if (target != null) {
                        if (type.equals("leading", true)) {
                            layout.x = target.x - layout.width - offset
                        } else if (type.equals("trailing", true)) {
                            // Aligns right edges; offset is not used in this branch.
                            layout.x = (target.x + target.width) - layout.width
                        }
                    }
                }
            } else {
                // Right edge sits offset in from the frame edge: width 750, offset 8×2 = 16 and
                // item width 200 give 534.
                layout.x = videoWidth - offset - layout.width
            }
        }
        if (centerY != null) {
            // No default is given here, so a missing equalTo reads as 0 and matches an item tagged
            // 0.
            val equalTo = centerY.optInt("equalTo")
            val type = centerY.optString("type")
            if (map.containsKey(equalTo)) {
                val target = map[equalTo]
                if (target != null) {
                    if (type.equals("centerY", true)) {
                        if (contentType == 0) {
                            if (target.contentType == 0) {
                                // The target's vertical centre is its top (y + ascent) plus half
                                // its height; subtracting half this item's height gives its top,
                                // and subtracting ascent turns that into a baseline. Target y 100,
                                // ascent -20, height 25 gives centre 92.5; own height 30 and
                                // ascent -24 give 92.5 - 15 + 24 = 101.5.
                                layout.y = (target.y + target.fontMetrics.ascent) + (target.height / 2f) - (layout.height / 2f) - layout.fontMetrics.ascent
                            } else if (target.contentType == 1) {
                                layout.y = (target.y + (target.height / 2f)) - (layout.height / 2f) - layout.fontMetrics.ascent
                            }
                        } else if (contentType == 1) {
                            if (target.contentType == 0) {
                                layout.y = (target.y + target.fontMetrics.ascent) + (target.height / 2f) - (layout.height / 2f)
                            } else if (target.contentType == 1) {
                                // Same as target.y + target.height/2 - height/2, so both photo
                                // centres coincide.
                                layout.y = target.y - ((layout.height - target.height) / 2)
                            }
                        }
                    }
                }
            }
        }
        if (leading != null) {
            val equalTo = leading.optInt("equalTo", -1)
            val offset = (leading.optDouble("offset", 0.0)).toFloat() * scale
            if (equalTo != -1) {
                val type = leading.optString("type")
                if (map.containsKey(equalTo)) {
                    val target = map[equalTo]
                    if (target != null) {
                        if (type.equals("trailing", true)) {
                            layout.x = target.x + target.width + offset
                        } else if (type.equals("leading", true)) {
                            layout.x = target.x
                        }
                    }
                }
            } else {
                // With no target, x is the offset from the frame's left edge.
                layout.x = offset
            }
        }
        if (bottom != null) {
            val equalTo = bottom.optInt("equalTo", -1)
            val offset = (bottom.optDouble("offset", 0.0)).toFloat() * scale
            if (equalTo != -1) {
                if (map.containsKey(equalTo)) {
                    val type = bottom.optString("type")
                    val target = map[equalTo]
                    if (target != null) {
                        if (type.equals("top", true)) {
                            if (contentType == 0) {
                                if (target.contentType == 0) {
                                    // Puts this text's bottom (baseline + descent) offset above
                                    // the target's top: target y 300, ascent -20, own descent 5
                                    // and offset 10 give 300 - 20 - 5 - 10 = 265.
                                    layout.y = target.y - abs(target.fontMetrics.ascent) - abs(layout.fontMetrics.descent) - offset
                                } else if (target.contentType == 1) {
                                    layout.y = target.y - abs(layout.fontMetrics.descent) - offset
                                }
                            } else if (contentType == 1) {
                                if (target.contentType == 0) {
                                    layout.y = (target.y + target.fontMetrics.ascent) - layout.height - offset
                                } else if (target.contentType == 1) {
                                    layout.y = target.y - layout.height - offset
                                }
                            }
                        }
                    }
                }
            } else {
                if (contentType == 0) {
                    // The text's descent ends offset above the frame's bottom edge.
                    layout.y = videoHeight - offset - layout.fontMetrics.descent
                } else if (contentType == 1) {
                    layout.y = videoHeight - offset - layout.height
                }
            }
        }
        if (centerX != null) {
            val equalTo = centerX.optInt("equalTo")
            val type = centerX.optString("type")
            if (map.containsKey(equalTo)) {
                val target = map[equalTo]
                if (target != null) {
                    if (type.equals("centerX", true)) {
                        // The target only has to exist with type centerX; x is then centred on the
                        // video width, not on the target.
                        layout.x = (videoWidth / 2f) - (layout.width / 2)
                    }
                }
            }
        }

        if (top != null) {
            val equalTo = top.optInt("equalTo", -1)
            // As in the other groups, a missing "offset" counts as 0.
            val offset = (top.optDouble("offset", 0.0)).toFloat() * scale
            if (equalTo != -1) {
                val type = top.optString("type")
                if (map.containsKey(equalTo)) {
                    val target = map[equalTo]
                    if (target != null) {
                        if (type.equals("bottom", true)) {
                            if (target.contentType == 0) {
                                // The target's bottom is y + descent for text and y + height
                                // otherwise; subtracting this item's ascent puts its top offset
                                // below that line. For a photo item the ascent is 0, so its top
                                // lands there directly.
                                layout.y = (target.y + target.fontMetrics.descent) - (layout.fontMetrics.ascent) + offset
                            } else {
                                layout.y = (target.y + target.height) - (layout.fontMetrics.ascent) + offset
                            }
                        } else if (type.equals("top", true)) {
                            // Copies the target's y with no metric adjustment, so text-to-text
                            // matches baselines and photo-to-photo matches top edges.
                            layout.y = target.y
                        }
                    }
                }
            } else {
                if (contentType == 0) {
                    // Text top sits offset below the frame top: offset 10 and ascent -20 give
                    // baseline 30.
                    layout.y = (offset - layout.fontMetrics.ascent)
                } else if (contentType == 1) {
                    layout.y = offset
                }
            }
        }
    }

    /**
     * @param overlayUI 参照video widget+height 以iphone 6为基准标准
     */
    @JvmStatic
    fun renderOverlay(item: Content, drawAnimatedText: Boolean, currentTime: Long, overlayUI: JSONArray, videoWidth: Int, videoHeight: Int): Bitmap {
        // Averages the two axis ratios to the 375×667 reference: 750×1334 gives (2 + 2) / 2 = 2,
        // while 1920×1080 gives about (5.12 + 1.62) / 2 = 3.37.
        val scale = (videoWidth / 375f + videoHeight / 667f) / 2
        // Starts fully transparent; the caller owns the returned bitmap.
        val overlayBitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888)
        val drawCanvas = Canvas(overlayBitmap)
        val textPaint = Paint()
        // Tag → resolved layout of every item handled so far, read by applyConstraints for
        // relative anchors.
        val map = HashMap<Int, OverlayLayout>()
        for (i in 0 until overlayUI.length()) {
            // Entries that are not JSON objects are skipped without a layout.
            val overlayItem = overlayUI.optJSONObject(i) ?: continue
            // One Paint is reused, so it is reset for each item to keep size, colour, spacing and
            // typeface from leaking into the next.
            textPaint.reset()
            textPaint.typeface = null
            val type = overlayItem.optString("type")
            var data = overlayItem.optString("data")
            val animation = overlayItem.optInt("animation")
            var photo: Bitmap? = null
            val layout = OverlayLayout()

            val contentType = if (type.equals("text", true)) {
                if (data.startsWith("@", true)) {
                    // Every "@" is removed and the rest is used as a date pattern for the current
                    // wall-clock time; an invalid pattern makes SimpleDateFormat throw.
                    data = SimpleDateFormat(data.replace("@", "", false), Locale.ENGLISH).format(System.currentTimeMillis())
                }
                // Data starting with "F_mm:ss:SS" is formatted from currentTime, the playback
                // position, instead of the wall clock; in UTC, so no zone offset shifts it.
                if (data.startsWith("F_mm:ss:SS")) {
                    data = SimpleDateFormat(data.replace("F_", "", false), Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(currentTime)
                }
                val fontName = overlayItem.optString("fontName")
                // A missing fontSize counts as 1 before scaling.
                val fontSize = overlayItem.optDouble("fontSize", 1.0).toFloat() * scale
                val valueAttr = overlayItem.optJSONObject("attr")
                val kern = valueAttr?.optDouble("Kern", 0.0)?.toFloat()
                val colorText = overlayItem.optString("color")
                val alpha = overlayItem.optDouble("alpha", -1.0)
                val typeface = FontLoader.loadTypeface(fontName)
                textPaint.style = Paint.Style.FILL
                textPaint.textSize = fontSize
                kern?.apply {
                    // Kern is in reference pixels while letterSpacing is in ems: kern 1.5, scale 2
                    // and font size 24 give 3 / 24 = 0.125 em, i.e. 3 pixels.
                    textPaint.letterSpacing = this.times(scale) / fontSize
                }
                // The colour is stored without "#"; Color.parseColor throws on a string it cannot
                // read.
                textPaint.color = Color.parseColor("#$colorText")
                if (alpha != -1.0) {
                    // Set after the colour, so it replaces the colour's own alpha: 0.5 gives 127.
                    textPaint.alpha = (255 * alpha).toInt()
                }
                typeface?.apply { textPaint.typeface = this }
                layout.width = textPaint.measureText(data)
                val fontMetrics = Paint.FontMetrics()
                textPaint.getFontMetrics(fontMetrics)
                layout.fontMetrics = fontMetrics
                // Ascent is negative, so ascent -20 and descent 5 give height 25.
                layout.height = fontMetrics.descent - fontMetrics.ascent
                0
            } else if (type.equals("photo", true)) {
                // If decoding fails photo stays null, the size stays 0 and nothing is drawn for
                // the item.
                photo = BitmapFactory.decodeFile(AppUtils.getContentCacheDir(item) + File.separator + data)
                photo?.let {
                    layout.width = it.width.toFloat()
                    layout.height = it.height.toFloat()
                }
                1
            } else {
                -1
            }

            val tag = overlayItem.optInt("tag")
            val overLayUIConstraint: JSONObject?
            val orientation: String
            // Landscape frames always use "layout"; portrait frames prefer "rotate", which also
            // makes text draw rotated.
            if (videoWidth > videoHeight) {
                overLayUIConstraint = overlayItem.optJSONObject("layout")
                orientation = "horizontal"
            } else {
                val rotate = overlayItem.optJSONObject("rotate")
                if (rotate != null) {
                    orientation = "vertical"
                    overLayUIConstraint = rotate
                } else {
                    overLayUIConstraint = overlayItem.optJSONObject("layout")
                    orientation = "horizontal"
                }
            }

            overLayUIConstraint?.apply {
                if (contentType == 1) {
                    photo?.apply {
                        // Missing width or height read as 0, which keeps the decoded size.
                        val w = optInt("width") * scale
                        val h = optInt("height") * scale
                        if (w != 0f && h != 0f) {
                            val newPhoto = Bitmap.createScaledBitmap(this, w.toInt(), h.toInt(), false)
                            // The check keeps the bitmap from being recycled when the same object
                            // comes back.
                            if (newPhoto != this && !isRecycled) {
                                recycle()
                            }
                            photo = newPhoto
                        }
                    }
                    photo?.apply {
                        // Re-reads the size after scaling so constraints use the final dimensions.
                        layout.width = width.toFloat()
                        layout.height = height.toFloat()
                    }
                }
                applyConstraints(layout, this, videoWidth, videoHeight, contentType, scale, map)
            }
            // Set only now, after constraints, so later items see this item's kind when they
            // anchor to it.
            layout.contentType = contentType
            // Stored before the animation check, so skipped items still serve as anchors; a
            // repeated tag replaces the earlier entry for items that follow.
            map[tag] = layout

            if (contentType == 0) {
                if (animation == 1) {
                    // Animated text is left out unless drawAnimatedText is set.
                    if (!drawAnimatedText) {
                        continue
                    }
                }
                if (orientation.equals("vertical", true)) {
                    // Rotated text is first drawn into its own bitmap with the baseline at
                    // -ascent, so the glyph tops touch row 0. The bitmap is then rotated 90° about
                    // its own centre at the layout position.
                    // At least 1 pixel wide, as empty text measures 0 and a bitmap needs a width.
                    val textBitmap = Bitmap.createBitmap(maxOf(layout.width.toInt(), 1), layout.height.toInt(), Bitmap.Config.ARGB_8888)
                    val textCanvas = Canvas(textBitmap)
                    textCanvas.drawText(data, 0f, -layout.fontMetrics.ascent, textPaint)
                    val matrix = Matrix()
                    val x = layout.x
                    // Top of the text box, since ascent is negative.
                    val y = layout.y + layout.fontMetrics.ascent
                    matrix.postTranslate(x, y)
                    // Rotating about the bitmap's centre keeps that centre in place while the box
                    // turns by a quarter.
                    matrix.postRotate(90f, x + textBitmap.width / 2f, y + textBitmap.height / 2f)
                    // The glyphs already carry the paint's alpha, so the bitmap is drawn without it.
                    drawCanvas.drawBitmap(textBitmap, matrix, null)
                    textBitmap.recycle()
                } else {
                    // layout.y is the baseline, as drawText expects.
                    drawCanvas.drawText(data, layout.x, layout.y, textPaint)
                }
            } else if (contentType == 1) {
                if (animation == 1) {
                    if (!drawAnimatedText) {
                        if (photo != null && !photo!!.isRecycled) {
                            // A skipped photo is recycled here because it will not be drawn.
                            photo!!.recycle()
                        }
                        continue
                    }
                }
                if (photo != null) {
                    // The paint was reset at the start of the item and not changed for photos, so
                    // the bitmap is drawn with defaults.
                    drawCanvas.drawBitmap(photo!!, layout.x, layout.y, textPaint)
                    if (!photo!!.isRecycled) {
                        photo!!.recycle()
                    }
                }
            }
        }

        return overlayBitmap
    }
}
