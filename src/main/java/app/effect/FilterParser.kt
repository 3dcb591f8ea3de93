/*
 * Builds a chain of GPU filters for a content item from a JSON description and from asset files in
 * that content's cache directory. parseFilterAsync reads an array of named steps on a background
 * dispatcher and hands each step's params to a create helper, parseShining or parseEffects, adding
 * the result to a running "source" group. An "alphaBlend" step makes a blend whose previous filter
 * is a group of source's filters so far, adds that blend to the result group "all" and empties
 * source, which splits the steps into runs. Filters left in source at the end go straight into
 * all. applyIntensity and applyStarSettings copy "default" values from "setting" arrays onto
 * filters or star configs.
 */
package app.effect

import android.graphics.BitmapFactory
import android.util.Size
import app.display.util.FileHelper
import app.gl.filter.ChromaticShiftFilter
import app.gl.filter.CrtFilter
import app.gl.filter.IntensityFilter
import app.gl.filter.OldFilmFilter
import app.gl.filter.RegionTextureFilter
import app.gl.filter.ShaderEffectResult
import app.gl.filter.SplitFilter
import app.gl.filter.StarFilterGroup
import app.gl.filter.TimeIntensityFilter
import app.gl.filter.TiltShiftFilter
import app.gl.filter.VhsGlitchFilter
import app.gl.filter.VhsTapeFilter
import app.gl.filter.VignetteFilter
import app.media.thumbnail.AppUtils
import com.pelvenia.color.paint.filto.bean.Content
import com.pelvenia.color.paint.filto.bean.VOStarConfig
import com.google.gson.Gson
import gpu.filter.AddBlendFilter
import gpu.filter.AlphaBlendFilter
import gpu.filter.BlendExclusionFilter
import gpu.filter.BlendOverlayFilter
import gpu.filter.BlendScreenFilter
import gpu.filter.BrightnessFilter
import gpu.filter.ColorDodgeBlendFilter
import gpu.filter.ContrastFilter
import gpu.filter.DarkenBlendFilter
import gpu.filter.FilterGroup
import gpu.filter.GlTexture
import gpu.filter.GpuFilter
import gpu.filter.HardLightBlendFilter
import gpu.filter.LightenBlendFilter
import gpu.filter.LinearBurnBlendFilter
import gpu.filter.LookupFilter
import gpu.filter.MultiplyBlendFilter
import gpu.filter.NormalBlendFilter
import gpu.filter.OverlayFilter
import gpu.filter.SharpenFilter
import gpu.filter.SoftLightBlendFilter
import gpu.filter.VignetteRangeFilter
import gpu.filter.WhiteBalanceFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

object FilterParser {

    /**
     * One shared Gson instance, used only by parseShining to decode the star config file.
     */
    private val gson = Gson()

    /**
     * Reads the alpha from the first param as a float, so ["0.6"] gives 0.6 and an empty array
     * gives 1. A non-numeric value throws NumberFormatException. The blend's previous filter is a
     * new FilterGroup built from prevFilter's filters, and parseFilterAsync clears prevFilter
     * right after this returns.
     */
    fun createAlphaBlend(content: Content, storeId: String, params: JSONArray, prevFilter: FilterGroup): GpuFilter {
        val filter = AlphaBlendFilter()
        val alpha = mutableListOf<String>()
        for (i in 0 until params.length()) {
            alpha.add(params.get(i).toString())
        }
        if (alpha.isNotEmpty()) {
            filter.setAlpha(alpha[0].toFloat())
        } else {
            filter.setAlpha(1f)
        }
        filter.setPreviousFilter(FilterGroup(prevFilter.filters))
        return filter
    }

    /**
     * The first param names an image file in the content cache directory; a failed decode leaves
     * BitmapFactory returning null, which is passed to setBitmap as is. Returns null only when
     * params is empty.
     */
    fun createLightenBlend(content: Content, storeId: String, params: JSONArray): GpuFilter? {
        val filter = LightenBlendFilter()
        val bitMapName = mutableListOf<String>()
        for (i in 0 until params.length()) {
            bitMapName.add(params.get(i).toString())
        }
        if (bitMapName.size > 0) {
            val path = AppUtils.getContentCacheDir(content) + File.separator + bitMapName[0]
            val bitmap = BitmapFactory.decodeFile(path)
            filter.setBitmap(bitmap)
            return filter
        }
        return null
    }

    /**
     * Unlike the lighten and lookup helpers, this always returns a filter; with empty params no
     * texture is set on it.
     */
    fun createOverlayBlend(content: Content, storeId: String, params: JSONArray): GpuFilter {
        val filter = BlendOverlayFilter()
        val bitMapName = mutableListOf<String>()
        for (i in 0 until params.length()) {
            bitMapName.add(params.get(i).toString())
        }
        if (bitMapName.isNotEmpty()) {
            val path = AppUtils.getContentCacheDir(content) + File.separator + bitMapName[0]
            filter.setTexture(GlTexture(path))
        }
        return filter
    }

    /**
     * params[0] is the lookup image file. params[1] is read as the intensity only when there are
     * exactly two params, so ["lut.png","0.8"] sets 0.8, while a third param makes the intensity
     * be ignored.
     */
    fun createLookup(content: Content, storeId: String, params: JSONArray): GpuFilter? {
        val filter = LookupFilter()
        val bitMapName = mutableListOf<String>()
        for (i in 0 until params.length()) {
            bitMapName.add(params.get(i).toString())
        }
        if (bitMapName.size > 0) {
            val bitmap = BitmapFactory.decodeFile(
                AppUtils.getContentCacheDir(content) + File.separator + bitMapName[0]
            )
            filter.setBitmap(bitmap)
            if (bitMapName.size == 2) {
                filter.setIntensity(bitMapName[1].toFloat())
            }
            return filter
        }
        return null
    }

    /**
     * Needs exactly three params: an "r,g,b" string, a start and an end, for example
     * ["0,0,0","0.3","0.75"]. Any other count returns null. A color string with fewer than three
     * comma parts throws.
     */
    fun createVignette(content: Content, storeId: String, params: JSONArray): GpuFilter? {
        val filter = VignetteRangeFilter()
        val values = mutableListOf<String>()
        for (i in 0 until params.length()) {
            values.add(params.get(i).toString())
        }
        if (values.size == 3) {
            val color = values[0].split(",")
            val start = values[1]
            val end = values[2]
            filter.setColor(floatArrayOf(color[0].toFloat(), color[1].toFloat(), color[2].toFloat()))
            filter.setStart(start.toFloat())
            filter.setEnd(end.toFloat())
            return filter
        }
        return null
    }

    fun createOverlaySource(
        content: Content,
        storeId: String,
        outputWidth: Int,
        outputHeight: Int,
        overlayConfig: JSONObject
    ): GpuFilter? {
        // A "fource9:16" value of 1 keeps landscape output on the portrait layout.
        val force916 = overlayConfig.optInt("fource9:16")
        val layoutConfig: JSONObject?
        if (outputWidth > outputHeight && force916 != 1) {
            layoutConfig = overlayConfig.optJSONObject("1:1")
        } else {
            layoutConfig = overlayConfig.optJSONObject("9:16")
        }
        if (layoutConfig != null) {
            val crop = layoutConfig.optJSONObject("crop")
            if (crop != null) {
                // Computed with the same condition as the file choice below, so the video flag (0)
                // goes only with the "video" file. Every photo or picture file gets 1.
                val isImage = if (storeId.equals("video", true) && layoutConfig.optString("video").isNotEmpty()) 0 else 1
                var pic: String
                if (storeId.equals("video", true) && layoutConfig.optString("video").isNotEmpty()) {
                    pic = layoutConfig.optString("video")
                } else {
                    pic = layoutConfig.optString("photo")
                    // Falls back from "photo" to "picture" when "photo" is missing or empty.
                    if (pic.isEmpty()) {
                        pic = layoutConfig.optString("picture")
                    }
                }
                val bmp = AppUtils.getContentCacheDir(content) + File.separator + pic
                // "GPUImageJointFilter" builds a SplitFilter at the output size.
                // "GPUImageCropFilter" builds a region texture that is aligned only when
                // "position" is given. Any other mode falls through to null.
                when (crop.optString("mode")) {
                    "GPUImageJointFilter" -> {
                        return SplitFilter(Size(outputWidth, outputHeight), bmp, isImage)
                    }
                    "GPUImageCropFilter" -> {
                        val regionFilter = RegionTextureFilter(bmp, isImage)
                        val region = crop.optString("position")
                        if (region.isNotEmpty()) {
                            regionFilter.setAlignedRegion(outputWidth, outputHeight, region)
                        }
                        return regionFilter
                    }
                }
            }
        }
        return null
    }

    /**
     * Each JSONObject element is walked key by key, and elements that are not objects are skipped.
     * "effect" and "effect_setting" keys go to the effect-name switch, so an object holding both
     * can add two filters. "overlayUI" is deferred and "blendFilter" builds a blend with its
     * overlay source. Every other key is ignored. Returns null when nothing was added.
     */
    suspend fun parseEffects(
        content: Content,
        storeId: String,
        effectArray: JSONArray,
        outputWidth: Int,
        outputHeight: Int
    ): GpuFilter? {
        val group = FilterGroup()
        for (i in 0 until effectArray.length()) {
            val obj = effectArray.opt(i)
            if (obj is JSONObject) {
                // Holds an overlayUI entry met in this object so it can be added after all other
                // keys; a blendFilter entry that consumes overlayUI clears it, before or after it.
                var pendingOverlayUI: JSONObject? = null
                // Once a blend has taken this object's overlayUI, a later overlayUI key is not
                // queued again.
                var overlayUIBlended = false
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // The key's value as a string. Only the effect switch below uses it.
                    val effect = obj.optString(key)
                    // only "effect" and "effect_setting" entries name an effect filter below
                    when (key) {
                        "effect_setting", "effect" -> {}
                        "overlayUI" -> {
                            // A new object holding only the overlayUI, overlayUI1 and setting
                            // entries of obj.
                            if (!overlayUIBlended) pendingOverlayUI = JSONObject(obj, arrayOf("overlayUI", "overlayUI1", "setting"))
                            continue
                        }
                        "blendFilter" -> {
                            val blendName = obj.optString("blendFilter")
                            // An unknown blend name gives null, and the key is skipped without
                            // adding anything.
                            var filter: OverlayFilter? = when (blendName) {
                                "GPUImageOverlayBlendFilter" -> BlendOverlayFilter()
                                "GPUImageMultiplyBlendFilter" -> MultiplyBlendFilter()
                                "GPUImageSoftLightBlendFilter" -> SoftLightBlendFilter()
                                "GPUImageScreenBlendFilter" -> BlendScreenFilter()
                                "GPUImageLightenBlendFilter" -> LightenBlendFilter()
                                "GPUImageAlphaBlendFilter" -> AlphaBlendFilter()
                                "GPUImageAddBlendFilter" -> AddBlendFilter()
                                "GPUImageHardLightBlendFilter" -> HardLightBlendFilter()
                                "GPUImageLinearBurnBlendFilter" -> LinearBurnBlendFilter()
                                "GPUImageNormalBlendFilter" -> NormalBlendFilter()
                                "GPUImageColorDodgeBlendFilter" -> ColorDodgeBlendFilter()
                                "GPUImageExclusionBlendFilter" -> BlendExclusionFilter()
                                "GPUImageDarkenBlendFilter" -> DarkenBlendFilter()
                                else -> null
                            }
                            if (filter == null) continue
                            // An overlayUI array goes straight to the blend as its overlay data.
                            // This also cancels the deferred NormalBlendFilter for the same
                            // object.
                            val overlayUIArray = obj.optJSONArray("overlayUI")
                            if (overlayUIArray != null) {
                                val data = JSONObject(obj, arrayOf("overlayUI", "overlayUI1", "setting"))
                                filter.setOverlay(content, data)
                                group.addFilter(filter)
                                pendingOverlayUI = null
                                overlayUIBlended = true
                                continue
                            }

                            // "overlayPicture_v2.7" is tried only when "overlayVideo_v2.3" is
                            // absent. If the video key exists but is not an object, the picture
                            // key is never used.
                            var overlayConfig = obj.opt("overlayVideo_v2.3")
                            if (overlayConfig == null) {
                                overlayConfig = obj.opt("overlayPicture_v2.7")
                            }
                            if (overlayConfig is JSONObject) {
                                val overlay = createOverlaySource(content, storeId, outputWidth, outputHeight, overlayConfig)
                                // When createOverlaySource returns null, the blend is dropped and
                                // the key still ends here.
                                if (overlay != null) {
                                    filter.setPreviousFilter(overlay)
                                    group.addFilter(filter)
                                }
                                continue
                            }

                            // Single-file keys: a "video" store tries overlayVideo (flag 0), then
                            // overlayPhoto, then overlayPicture. Other stores try overlayPhoto,
                            // then overlayPicture. Every fallback is flagged as an image (1).
                            var bitmap: String
                            var isImage: Int
                            if (storeId.equals("video", true)) {
                                bitmap = obj.optString("overlayVideo")
                                isImage = 0
                            } else {
                                bitmap = obj.optString("overlayPhoto")
                                isImage = 1
                            }
                            if (bitmap.isEmpty()) {
                                bitmap = obj.optString("overlayPhoto")
                                isImage = 1
                            }
                            if (bitmap.isEmpty()) {
                                bitmap = obj.optString("overlayPicture")
                                isImage = 1
                            }
                            if (bitmap.length > 0) {
                                val cropFilter = obj.optString("cropFilter")
                                // Compared ignoring case. A cropFilter that is neither crop nor
                                // joint adds no blend at all.
                                if (cropFilter.equals("GPUImageCropFilter", true)) {
                                    val path = AppUtils.getContentCacheDir(content) + File.separator + bitmap
                                    val regionFilter = RegionTextureFilter(path, isImage)
                                    val cropPosition = obj.optString("cropPosition")
                                    if (cropPosition.isNotEmpty()) {
                                        regionFilter.setAlignedRegion(outputWidth, outputHeight, cropPosition)
                                    }
                                    filter.setPreviousFilter(regionFilter)
                                    group.addFilter(filter)
                                } else if (cropFilter.equals("GPUImageJointFilter", true)) {
                                    val path = AppUtils.getContentCacheDir(content) + File.separator + bitmap
                                    val splitFilter = SplitFilter(Size(outputWidth, outputHeight), path, isImage)
                                    filter.setPreviousFilter(splitFilter)
                                    group.addFilter(filter)
                                }
                            }
                            continue
                        }
                        else -> continue
                    }
                    // Effect names not listed add nothing. Numeric strings are parsed with
                    // toFloat, so a non-numeric value throws out of the whole parse.
                    when (effect) {
                        "GPUImageTVFilter" -> {
                            group.addFilter(VhsGlitchFilter())
                        }

                        "GPUImageVignetteFilter" -> {
                            val vignette = VignetteRangeFilter()
                            // Start and end are set only when present and non-empty; otherwise
                            // VignetteRangeFilter keeps its own values.
                            val start = obj.optString("vignetteStart")
                            val end = obj.optString("vignetteEnd")
                            if (start.isNotEmpty()) {
                                vignette.setStart(start.toFloat())
                            }
                            if (end.isNotEmpty()) {
                                vignette.setEnd(end.toFloat())
                            }
                            group.addFilter(vignette)
                        }

                        "GPUImageBrightnessFilter" -> {
                            val b = BrightnessFilter()
                            val bright = obj.optString("brightness")
                            if (bright.length > 0) {
                                b.setIntensity(bright.toFloat())
                            }
                            group.addFilter(b)
                        }

                        "GPUImageVHSFilter" -> {
                            group.addFilter(VhsTapeFilter())
                        }

                        "GPUImageOldFilter" -> {
                            group.addFilter(OldFilmFilter())
                        }

                        "GPUImageOldCRTFilter" -> {
                            group.addFilter(CrtFilter())
                        }

                        "GPUImageVignetteRoundFilter" -> {
                            group.addFilter(VignetteFilter())
                        }

                        "GPUImageContrastFilter" -> {
                            // optDouble falls back to 1.2 when "contrast" is missing or cannot be
                            // read as a number.
                            val contrast = obj.optDouble("contrast", 1.2)
                            group.addFilter(ContrastFilter(contrast.toFloat()))
                        }

                        "GPUImageWhiteBalanceFilter" -> {
                            // "temperature" goes to setIntensity and "tint" to setTint, each only
                            // when non-empty.
                            val b = WhiteBalanceFilter()
                            val temperature = obj.optString("temperature") //暖色调冷色调
                            val tint = obj.optString("tint")
                            if (temperature.isNotEmpty()) {
                                b.setIntensity(temperature.toFloat())
                            }
                            if (tint.isNotEmpty()) {
                                b.setTint(tint.toFloat())
                            }
                            group.addFilter(b)
                        }

                        "GPUImageSharpenFilter" -> {
                            val b = SharpenFilter()
                            val sharpen = obj.optString("sharpness")
                            if (sharpen.length > 0) {
                                b.setIntensity(sharpen.toFloat())
                            }
                            group.addFilter(b)
                        }

                        "GPUImageVHSCompressionFilter" -> {
                            // The two underscore-prefixed keys and "offset" are each applied only
                            // when non-empty, through the setters named on each line.
                            val b = ChromaticShiftFilter()
                            val intensity = obj.optString("_blurFilter.blurRadiusInPixels")
                            if (intensity.length > 0) {
                                b.setIntensity(intensity.toFloat())
                            }
                            val offset = obj.optString("offset")
                            if (offset.length > 0) {
                                b.setOffset(offset.toFloat())
                            }
                            val blur = obj.optString("_sharpenFilter.sharpness")
                            if (blur.length > 0) {
                                b.setBlurRadius(blur.toFloat())
                            }
                            group.addFilter(b)
                        }

                        "GPUImageGaussianBlurPositionFilter" -> {
                            // Each of the three values is applied only when non-empty. "blurSize"
                            // feeds setAspectRatio.
                            val b = TiltShiftFilter()
                            val shadow = obj.optString("blurShadowOffset")
                            val blur = obj.optString("blurRadius")
                            val size = obj.optString("blurSize")
                            if (shadow.length > 0) {
                                b.setBlurShadowOffset(shadow.toFloat())
                            }
                            if (blur.length > 0) {
                                b.setBlurRadius(blur.toFloat())
                            }
                            if (size.length > 0) {
                                b.setAspectRatio(size.toFloat())
                            }
                            group.addFilter(b)
                        }

                        "GPUImageBase3EffectFilter" -> {
                            // "fsh" names a shader source file in the content cache directory, and
                            // its text becomes the filter's shader code. With no "fsh", no filter
                            // is added.
                            val fsh = obj.optString("fsh")
                            if (fsh.length > 0) {
                                val file = File(AppUtils.getContentCacheDir(content) + File.separator + fsh)
                                val code = FileHelper.readText(file,false)
                                val shaderFilter = IntensityFilter(code)
                                applyIntensity(shaderFilter, obj)
                                group.addFilter(shaderFilter)
                            }
                        }

                        "GPUImageBase3TwoInputEffectFilter" -> {
                            // Needs both the shader file and a texture file name; if either is
                            // empty, nothing is added. The texture is loaded from the cache
                            // directory as a GlTexture.
                            val fsh = obj.optString("fsh")
                            val texture = obj.optString("texture")
                            if (fsh.length > 0 && texture.length > 0) {
                                val file = File(AppUtils.getContentCacheDir(content) + File.separator + fsh)
                                val code = FileHelper.readText(file,false)
                                val shaderFilter = TimeIntensityFilter(code)
                                shaderFilter.setTexture(
                                    GlTexture(
                                        AppUtils.getContentCacheDir(content) + File.separator + texture
                                    )
                                )
                                applyIntensity(shaderFilter, obj)
                                group.addFilter(shaderFilter)
                            }
                        }

                        "GPUImageBaseEffectFilter" -> {
                            // Same flow as the Base3 case, but the shader code builds a
                            // ShaderEffectResult.
                            val fsh = obj.optString("fsh")
                            if (fsh.length > 0) {
                                val file = File(AppUtils.getContentCacheDir(content) + File.separator + fsh)
                                val code = FileHelper.readText(file,false)
                                val shaderFilter = ShaderEffectResult(code)
                                applyIntensity(shaderFilter, obj)
                                group.addFilter(shaderFilter)
                            }
                        }
                    }
                }

                // An overlayUI that no blend consumed is added after all of the object's other
                // filters, as a NormalBlendFilter that receives the same three entries.
                if (pendingOverlayUI != null) {
                    val blend = NormalBlendFilter()
                    blend.setOverlay(content, JSONObject(pendingOverlayUI, arrayOf("overlayUI", "overlayUI1", "setting")))
                    group.addFilter(blend)
                    pendingOverlayUI = null
                }
            }
        }
        // Null rather than an empty group, so callers can tell that no filter was built.
        return if (group.filters.size > 0) group else null
    }

    /**
     * Walks obj's "setting" array. Each entry whose "intensity" object has a non-empty "default"
     * sets the intensity, so a later entry overrides an earlier one. For example,
     * [{"intensity":{"default":"0.5"}}] sets 0.5. Filters of any type other than the three checked
     * are left unchanged, and a missing or non-array "setting" does nothing.
     */
    fun applyIntensity(shaderFilter: GpuFilter, obj: JSONObject) {
        val settings = obj.opt("setting")
        if (settings is JSONArray) {
            for (j in 0 until settings.length()) {
                val setting = settings.opt(j)
                if (setting is JSONObject) {
                    val intensity = setting.opt("intensity")
                    if (intensity is JSONObject) {
                        val defaultValue = intensity.optString("default")
                        if (defaultValue.length > 0) {
                            when (shaderFilter) {
                                is TimeIntensityFilter -> shaderFilter.setIntensity(defaultValue.toFloat())
                                is IntensityFilter -> shaderFilter.setIntensity(defaultValue.toFloat())
                                is ShaderEffectResult -> shaderFilter.setIntensity(defaultValue.toFloat())
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each entry's "type" names the nested object whose "default" is applied, so
     * {"type":"blur","blur":{"default":"3"}} sets blur to 3. Unknown types and empty defaults are
     * skipped, the last entry of a repeated type wins, and a non-array settings value does
     * nothing.
     */
    fun applyStarSettings(starConfig: VOStarConfig, settings: Any?) {
        if (settings is JSONArray) {
            for (i in 0 until settings.length()) {
                val param = settings.opt(i)
                if (param is JSONObject) {
                    val key = param.optString("type")
                    when (key) {
                        "threshold" -> {
                            val threshold = param.opt("threshold")
                            if (threshold is JSONObject) {
                                val default = threshold.optString("default")
                                if (default.length > 0) {
                                    starConfig.threshold = default.toFloat()
                                }
                            }
                        }

                        "rotationDegree" -> {
                            val rotDegree = param.opt("rotationDegree")
                            if (rotDegree is JSONObject) {
                                val default = rotDegree.optString("default")
                                if (default.length > 0) {
                                    starConfig.rotationDeg = default.toFloat()
                                }
                            }
                        }

                        "starWidth" -> {
                            val starWidth = param.opt("starWidth")
                            if (starWidth is JSONObject) {
                                val default = starWidth.optString("default")
                                if (default.length > 0) {
                                    starConfig.starWidth = default.toFloat()
                                }
                            }
                        }

                        "blur" -> {
                            val gaussianBlurRadius = param.opt("blur")
                            if (gaussianBlurRadius is JSONObject) {
                                val default = gaussianBlurRadius.optString("default")
                                if (default.length > 0) {
                                    starConfig.blur = default.toFloat()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the first JSONObject element with a non-empty "shining" file name is used, and its
     * StarFilterGroup is returned at once. If no element qualifies, the result is null.
     */
    suspend fun parseShining(
        content: Content,
        storeId: String,
        effectArray: JSONArray
    ): GpuFilter? {
        for (i in 0 until effectArray.length()) {
            val shining = effectArray.opt(i)
            if (shining is JSONObject) {
                // The same element already checked above, fetched again as a JSONObject.
                val obj = effectArray.getJSONObject(i)
                val shiningName = obj.optString("shining")
                if (shiningName.length > 0) {
                    val file =
                        File(AppUtils.getContentCacheDir(content) + File.separator + shiningName)
                    val shiningContent = FileHelper.readText(file, true)
                    val starConfig = gson.fromJson(shiningContent, VOStarConfig::class.java)
                    // A zero field is treated as unset, so an explicit 0 in the file is also
                    // replaced. The defaults are blurRadius 6, edgeStrength 2, sensitivity 40 and
                    // a 640x640 process size.
                    if (starConfig.blurRadius == 0f) {
                        starConfig.blurRadius = 6f
                    }
                    if (starConfig.edgeStrength == 0f) {
                        starConfig.edgeStrength = 2f
                    }
                    if (starConfig.sensitivity == 0f) {
                        starConfig.sensitivity = 40f
                    }
                    if (starConfig.processSizeWidth == 0) {
                        starConfig.processSizeWidth = 640
                    }
                    if (starConfig.processSizeHeight == 0) {
                        starConfig.processSizeHeight = 640
                    }
                    // Turns the bare image names into full cache paths with ".png" added, so
                    // "star1" becomes "<cacheDir>/star1.png". Running this twice on the same
                    // config would prefix the path again.
                    starConfig.shapeImg = AppUtils.getContentCacheDir(content) + File.separator + starConfig.shapeImg + ".png"
                    starConfig.colorImg = AppUtils.getContentCacheDir(content) + File.separator + starConfig.colorImg + ".png"
                    starConfig.autoRotation = true
                    // The step's own "setting" entries override the values read from the file and
                    // the defaults above.
                    val settings = obj.opt("setting")
                    applyStarSettings(starConfig, settings)
                    return StarFilterGroup(starConfig)
                }
            }
        }
        return null
    }

    suspend fun parseFilterAsync(
        content: Content,
        storeId: String,
        outputWidth: Int,
        outputHeight: Int
    ): GpuFilter? {
        return try {
            // File reading and JSON parsing run on Dispatchers.Default, not on the caller's
            // thread.
            withContext(Dispatchers.Default) {
                val filterJson = FileHelper.readText(File(AppUtils.getFilterFilePath(content)),false)
                val originFilters = JSONArray(filterJson)

                // source gathers the current run of filters since the last alphaBlend; all is the
                // group returned.
                var source = FilterGroup()
                val all = FilterGroup()
                for (i in 0 until originFilters.length()) {
                    val obj = originFilters.opt(i)
                    if (obj is JSONObject) {
                        val filterName = obj.optString("name")
                        // getJSONArray throws when a step has no "params" array, which ends the
                        // whole parse with null through the catch below.
                        val params = obj.getJSONArray("params")
                        when (filterName) {
                            "lightenBlend" -> {
                                source.addFilter(createLightenBlend(content, storeId, params))
                            }

                            "lookup" -> {
                                source.addFilter(createLookup(content, storeId, params))
                            }

                            "alphaBlend" -> {
                                // The blend must be built from source before source is cleared.
                                // For example, steps [lookup, vignette, alphaBlend, lookup] give
                                // all = [alphaBlend over (lookup, vignette), lookup].
                                all.addFilter(createAlphaBlend(content, storeId, params, source))
                                source.filters.clear()
                                source.mergedFilters.clear()
                            }

                            "overlayBlend" -> {
                                source.addFilter(createOverlayBlend(content, storeId, params))
                            }

                            "vignette" -> {
                                source.addFilter(createVignette(content, storeId, params))
                            }

                            "shining" -> {
                                // The step's params array is passed as the shining array, so its
                                // elements carry the "shining" file names.
                                source.addFilter(parseShining(content, storeId, params))
                            }

                            "dynamic" -> {
                                // The step's params array holds the dynamic effect objects, scaled
                                // to the given output size.
                                source.addFilter(parseEffects(content, storeId, params, outputWidth, outputHeight))
                            }
                        }
                    }
                }

                // Filters left over after the last alphaBlend are added to all one by one, not
                // wrapped in a group.
                if (source.filters.size > 0) {
                    for (v in source.filters) {
                        all.addFilter(v)
                    }
                }
                source.filters.clear()
                source.mergedFilters.clear()

                // Null when no step produced a filter.
                if (all.filters.size > 0) all else null
            }
        } catch (e: Exception) {
            // Any exception thrown while reading or parsing is logged, and the caller gets null
            // instead of a partial chain.
            AppUtils.logDefault(msg = "parseFilter error==${e.message}")
            null
        }
    }
}
