/*
 * Builds GPU filter chains for an Effect from shader text, texture bitmaps and overlay images kept
 * in the app's assets. loadEffectAsync walks the effect's config params on the IO dispatcher and,
 * for each param, asks createEffectFilter for the effect stage and loadBlendFilter for the blend
 * stage, adding both to one FilterGroup. The asset helpers run their stream reads inside
 * suspendCancellableCoroutine and, after logging, report failure as false or null instead of
 * throwing. Overlay images are copied from assets into the cache folder "addOn" when absent there,
 * and loadBlendFilter reuses the cached copy on later loads.
 */
package app.effect

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.gl.filter.BlockNoiseFilter
import app.gl.filter.BorderWarpFilter
import app.gl.filter.BottomMirrorFilter
import app.gl.filter.ChromaticAberration2Filter
import app.gl.filter.ChromaticalFilter
import app.gl.filter.CrtFilter
import app.gl.filter.DelusionFilter
import app.gl.filter.FilmNoiseFilter
import app.gl.filter.FissureFilter
import app.gl.filter.FourAreaFilter
import app.gl.filter.GlitchFilter
import app.gl.filter.GlitchFilter2
import app.gl.filter.HalfMirrorFilter
import app.gl.filter.IntensityFilter
import app.gl.filter.LeftMirrorFilter
import app.gl.filter.MirrorFilter
import app.gl.filter.MirrorTileFilter
import app.gl.filter.NamedEffectResult
import app.gl.filter.NoisyGlitchFilter
import app.gl.filter.PolarWarpFilter
import app.gl.filter.PulseFlashFilter
import app.gl.filter.PulseZoomFilter
import app.gl.filter.RegionTextureFilter
import app.gl.filter.RightMirrorFilter
import app.gl.filter.ScaleDelayFilter
import app.gl.filter.ScaleFilter
import app.gl.filter.ShaderEffectResult
import app.gl.filter.ShakeFilter
import app.gl.filter.SimpleQuadFilter
import app.gl.filter.SimpleVCRFilter
import app.gl.filter.SixAreaFilter
import app.gl.filter.StaticGlitchFilter
import app.gl.filter.ThirdsMirrorFilter
import app.gl.filter.TopMirrorFilter
import app.gl.filter.TrailFilter
import app.gl.filter.VhsGlitchFilter
import app.gl.filter.VhsTrackingFilter
import app.media.thumbnail.AppUtils
import app.media.thumbnail.StreamUtils
import com.pelvenia.color.paint.filto.ZApp
import com.pelvenia.color.paint.filto.bean.Effect
import gpu.filter.BlendExclusionFilter
import gpu.filter.BlendOverlayFilter
import gpu.filter.BlendScreenFilter
import gpu.filter.FilterGroup
import gpu.filter.GlTexture
import gpu.filter.GpuFilter
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Stateless apart from the shared cache folder, so its functions can be called in any order.
 */
object EffectLoader {

    /**
     * Resumes true only after the whole asset has been written to cacheDir/addOn/<fileName>, and
     * false if opening, creating or writing fails.
     */
    suspend fun copyAddonAsset(fileName: String): Boolean = suspendCancellableCoroutine { cont ->
        var inputStream: InputStream? = null
        var fos: OutputStream? = null
        try {
            // Asset path is "Addon/<fileName>", while the cache folder is spelled "addOn", so the
            // source and target folder names differ in case.
            inputStream = ZApp.instance.assets.open("Addon" + File.separator + fileName)
            val cacheDir = ZApp.instance.cacheDir
            val pngPath = File(cacheDir.absolutePath + File.separator + "addOn")
            // Only creates the last folder level, which works because cacheDir itself already
            // exists.
            if (!pngPath.exists()) pngPath.mkdir()
            val pngPathFile = File(pngPath.absolutePath, fileName)

            fos = FileOutputStream(pngPathFile)

            val buf = ByteArray(1024)
            var len = 0
            // read returns -1 at end of stream; for a 2500-byte asset the loop writes 1024, 1024
            // and then 452 bytes.
            while ((inputStream.read(buf).also { len = it }) != -1) {
                fos.write(buf, 0, len)
            }
            cont.resume(true)
        } catch (ex: Exception) {
            AppUtils.logDefault(
                msg = "copy assets error==" + ex.message
            )
            // A copy cut short is removed, so loadBlendFilter never reuses a partial overlay file.
            if (fos != null) File(ZApp.instance.cacheDir.absolutePath + File.separator + "addOn", fileName).delete()
            cont.resume(false)
        } finally {
            // Runs after resume on both paths, so both streams are closed on success and on
            // failure.
            StreamUtils.closeQuietly(inputStream, fos)
        }
        // 取消时以 false 结束
        cont.invokeOnCancellation { cont.resume(false) }
    }

    /**
     * Resumes with whatever BitmapFactory decodes; a missing asset gives null through the catch
     * block, and an undecodable one gives null straight from decodeStream.
     */
    suspend fun loadAssetBitmap(fileName: String): Bitmap? = suspendCancellableCoroutine { cont ->
        var inputStream: InputStream? = null
        var bitmap: Bitmap? = null
        try {
            inputStream = ZApp.instance.assets.open(fileName)
            bitmap = BitmapFactory.decodeStream(inputStream)
            cont.resume(bitmap)
        } catch (ex: Exception) {
            // Failure resumes before logging, so the caller continues whether or not the log call
            // succeeds.
            cont.resume(null)
            AppUtils.logDefault(
                msg = "getAssets Bitmap Error==" + ex.message + "==" + fileName,
            )
        } finally {
            StreamUtils.closeQuietly(inputStream)
        }
    }

    /**
     * The returned text is always newline-terminated: an asset holding "a\nb" comes back as
     * "a\nb\n", and an empty asset comes back as an empty string rather than null.
     */
    suspend fun readAssetText(fileName: String): String? = suspendCancellableCoroutine { cont ->
        var br: BufferedReader? = null
        try {
            val inputStream = ZApp.instance.assets.open(fileName)
            // UTF-8 is forced, so shader files must be saved in that encoding to read correctly.
            br = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8), 8192)

            // 每行后都追加换行符
            val content = StringBuilder()
            br.readLines().forEach { line ->
                content.append(line)
                content.append("\n")
            }
            cont.resume(content.toString())
        } catch (ex: Exception) {
            // Null here, not an empty string, lets callers tell an unreadable asset from an empty
            // one.
            cont.resume(null)
            AppUtils.logDefault(
                msg = "getAssets Content Error==" + ex.message + "==" + fileName,
            )
        } finally {
            StreamUtils.closeQuietly(br)
        }
    }

    /**
     * Returns a blend filter whose previous stage draws the overlay image, or null when any of the
     * three names is unrecognised or missing.
     */
    suspend fun loadBlendFilter(blendFilter: String?, overlayVideo: String?, cropFilter: String?): GpuFilter? {
        val effect = when (blendFilter) {
            "GPUImageScreenBlendFilter" -> BlendScreenFilter() // 滤色
            "GPUImageExclusionBlendFilter" -> BlendExclusionFilter()
            "GPUImageOverlayBlendFilter" -> BlendOverlayFilter()
            else -> null
        }
        // The blend name is matched before the null checks, so an unknown blend name gives null
        // even when the overlay is valid.
        if (effect == null || cropFilter.isNullOrEmpty() || overlayVideo.isNullOrEmpty()) return null
        // Only "GPUImageCropFilter" is handled; any other crop name drops the blend stage.
        when (cropFilter) {
            "GPUImageCropFilter" -> {
                var tmpTexture: String? = null
                val cacheDir = ZApp.instance.cacheDir
                val tmpPngFile = File(
                    cacheDir.absolutePath +
                        File.separator + "addOn" +
                        File.separator + overlayVideo
                )
                // A cached overlay is used as is, without copying again; copyAddonAsset deletes
                // partial copies so this file is never half-written.
                if (tmpPngFile.exists()) {
                    tmpTexture = tmpPngFile.absolutePath
                } else {
                    // Copying is only attempted on a cache miss, so the first load of an overlay
                    // does the asset copy.
                    if (copyAddonAsset(overlayVideo)) {
                        tmpTexture = tmpPngFile.absolutePath
                    }
                }
                if (tmpTexture != null) {
                    // The region texture filter feeds the blend filter, so the overlay is drawn
                    // before the blend combines it.
                    effect.setPreviousFilter(RegionTextureFilter(tmpTexture))
                } else {
                    return null
                }
            }
            else -> return null
        }
        return effect
    }

    /**
     * Maps the effect type name to a filter; most types need no assets, and only the shader-based
     * types read from the effect's own asset folder.
     */
    suspend fun createEffectFilter(effect: Effect, effectType: String?, effectTexture: String?, effectFsh: String?): GpuFilter? {
        // For parentDirName "glitch", name "e1" and fsh "a.fsh", the shader is read from
        // "EffectPackage/glitch/e1/a.fsh".
        val tmpBasePath = "EffectPackage" + File.separator + effect.parentDirName + File.separator + effect.name
        if (effectType == null) return null

        when (effectType) {
            "GPUImageScaleFilter" -> return ScaleFilter()
            "GPUImageNineAreaFilter" -> return MirrorTileFilter()
            "GPUImageQuardMirrorFilter" -> return MirrorFilter()
            "GPUImageVideoGlitchFilter" -> return FilmNoiseFilter()
            "GPUImageLeftMirrorFilter" -> return LeftMirrorFilter()
            "GPUImageSimpleVCRFilter" -> return SimpleVCRFilter()
            "GPUImageFissureFilter" -> return FissureFilter()
            "GPUImageFourAreaFilter" -> return FourAreaFilter()
            "GPUImageSimpleQuadFilter" -> return SimpleQuadFilter()
            "GPUImageVHSGlitchFilter" -> return StaticGlitchFilter()
            "GPUImageShakeFilter" -> return ShakeFilter()
            "GPUImageVHSRetroVideoFilter" -> return GlitchFilter2()
            "GPUImageBase3EffectFilter" -> {
                // The shader name is required here, but the text read from it is passed on without
                // a null check.
                if (effectFsh.isNullOrEmpty()) return null
                val fragmentShader = readAssetText(tmpBasePath + File.separator + effectFsh)
                return IntensityFilter(fragmentShader)
            }
            "GPUImageFlashFilter" -> return PulseFlashFilter()
            "GPUImageOneLine2DFoldFilter" -> return PolarWarpFilter()
            "GPUImageSixAreaFilter" -> return SixAreaFilter()
            "GPUImageThreeAreaFilter" -> return ThirdsMirrorFilter()
            "GPUImageChromaticalFilter" -> return ChromaticalFilter()
            "GPUImageBaseTwoInputEffectFilter" -> {
                // Both the shader and the texture names must be given, and both files must load,
                // or no filter is made.
                if (effectTexture.isNullOrEmpty() || effectFsh.isNullOrEmpty()) return null
                val fragmentShader = readAssetText(tmpBasePath + File.separator + effectFsh)
                val bitmap = loadAssetBitmap(tmpBasePath + File.separator + effectTexture)
                if (fragmentShader.isNullOrEmpty() || bitmap == null) return null
                // The bitmap is wrapped in a GlTexture, which NamedEffectResult receives together
                // with the shader text.
                return NamedEffectResult(fragmentShader, GlTexture(bitmap))
            }
            "GPUImageMotionShadowFilter" -> return TrailFilter()
            "GPUImageColorAberrationFilter" -> return ScaleDelayFilter()
            "GPUImageOldRealFilter" -> return NoisyGlitchFilter()
            "GPUImageChromaticAberration2Filter" -> return ChromaticAberration2Filter()
            "GPUImageTwoAreaFilter" -> return HalfMirrorFilter()
            "GPUImageTVNoiseFilter" -> return GlitchFilter()
            "GPUImageEMInterferenceEffectFilter" -> return BlockNoiseFilter()
            "GPUImageSoldoStenaFilter" -> return BorderWarpFilter()
            "GPUImageOldCRTFilter" -> return CrtFilter()
            "GPUImageBottomMirrorFilter" -> return BottomMirrorFilter()
            "GPUImageTopMirrorFilter" -> return TopMirrorFilter()
            "GPUImageSoulFilter" -> return PulseZoomFilter()
            "GPUImageBaseEffectFilter" -> {
                // effectFsh is not checked before the path is built, so only a failed read or
                // empty text leads to null.
                val fragmentShader = readAssetText(tmpBasePath + File.separator + effectFsh)
                if (fragmentShader.isNullOrEmpty()) return null
                return ShaderEffectResult(fragmentShader)
            }
            "GPUImageDistortedTVFilter" -> return VhsTrackingFilter()
            "GPUImageRightMirrorFilter" -> return RightMirrorFilter()
            "GPUImageTVFilter" -> return VhsGlitchFilter()
            "GPUImageDelusionFilter" -> return DelusionFilter()
            else -> return null
        }
    }

    /**
     * Runs on Dispatchers.IO because the asset reads and cache writes block.
     */
    suspend fun loadEffectAsync(effect: Effect): GpuFilter? = withContext(Dispatchers.IO) {
        try {
            val fg: FilterGroup = FilterGroup()
            effect.effectConfig?.json?.forEach { json ->
                json.params?.forEach { param ->
                    // 每个参数先加效果滤镜，再加混合滤镜
                    fg.addFilter(createEffectFilter(effect, param.effect, param.texture, param.fsh))
                    fg.addFilter(loadBlendFilter(param.blendFilter, param.overlayVideo, param.cropFilter))
                }
            }
            // An effect with no config, no params, or whose filter list is still empty gives null
            // rather than an empty group.
            if(fg.filters.size > 0) fg else null
        } catch (ex: Exception) {
            // Any exception while building the group is logged and turned into a null result, so a
            // broken effect package does not crash the caller.
            AppUtils.logDefault(
                msg = "effect error==" + ex.message,
            )
            null
        }
    }
}
