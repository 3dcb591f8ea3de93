/*
 * Loads Typefaces from fonts bundled in the "Font.zip" asset. Each loadTypeface call first makes
 * sure the zip has been extracted into a "font" folder under the app cache dir. It then maps two
 * display names to their file names, checks a cache of soft references, and only then reads the
 * file. Extraction is keyed solely on that folder existing, so once it exists the zip is not read
 * again.
 */
package app.resource

import android.content.Context
import android.graphics.Typeface
import app.media.thumbnail.StreamUtils
import com.pelvenia.color.paint.filto.ZApp
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.lang.ref.SoftReference
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

object FontLoader {
    /**
     * Soft references let the garbage collector drop cached typefaces under memory pressure; a
     * cleared entry reads as null and the file is loaded again.
     */
    private val fontCache = HashMap<String, SoftReference<Typeface>>()

    fun loadTypeface(fontName: String): Typeface? {
        extractFonts(ZApp.instance)
        var fn = fontName
        // Only these two names are remapped, ignoring case. Any other name must equal an extracted
        // file name, which has no extension.
        if (fontName.equals("Altia 7 Segment", true)) {
            fn = "MTC-7-Segment"
        } else if (fontName.equals("LED Board-7", true)) {
            fn = "led_board-7"
        }
        val tf = fontCache[fn]?.get()
        if (tf != null) {
            return tf
        }
        // Extracted files carry no extension, so "fonts/Roboto.ttf" in the zip is looked up here
        // as "Roboto".
        val file = File(getFontFilePath(fn))
        if (file.exists()) {
            val typeface = Typeface.createFromFile(file)
            fontCache[fn] = SoftReference(typeface)
            return typeface
        }
        // Returns null when no extracted file matches, including when extraction failed.
        return null
    }

    fun getFontFilePath(fileName: String): String {
        return getFontDirectory() + File.separator + fileName
    }

    fun getFontDirectory(): String {
        return ZApp.instance.cacheDir.absolutePath + File.separator + "font"
    }

    fun extractFonts(context: Context?) {
        context ?: return
        val cacheDir = File(getFontDirectory())
        // An existing folder, even an empty one, counts as already extracted.
        if (cacheDir.exists()) {
            return
        }
        cacheDir.mkdirs()
        var assetInputStream: InputStream? = null
        try {
            assetInputStream = context.assets.open("Font.zip")
            unzipFonts(assetInputStream, cacheDir)
        } catch (e: Exception) {
            // Remove the partly extracted directory so extraction is retried next time
            cacheDir.deleteRecursively()
        } finally {
            StreamUtils.closeQuietly(assetInputStream)
        }
    }

    // Extracts every font file flat into targetDir, stripping folder and extension from the name
    private fun unzipFonts(inputStream: InputStream, targetDir: File) {
        val zipInputStream = ZipInputStream(inputStream)
        var zipEntry: ZipEntry? = zipInputStream.nextEntry

        while (zipEntry != null) {
            // Entries whose names contain "MACOSX", in any case, are skipped without being read.
            if (zipEntry.name.contains("MACOSX", true)) {
                zipEntry = zipInputStream.nextEntry
                continue
            }
            if (!zipEntry.isDirectory) {
                var fileName = zipEntry.name
                if (fileName.contains("/")) {
                    // Only the part up to the first slash is removed, so "fonts/A.ttf" becomes
                    // "A.ttf".
                    fileName = fileName.substring(fileName.indexOf("/") + 1)
                }
                if (fileName.contains(".")) {
                    // Cuts at the first dot, so "My.Font.ttf" becomes "My". Entries that end up
                    // with the same name overwrite each other.
                    fileName = fileName.substring(0, fileName.indexOf("."))
                }
                val outputStream = FileOutputStream(File(targetDir.absolutePath,fileName))
                val buffer = ByteArray(2048)
                var bytesRead: Int
                while (true) {
                    bytesRead = zipInputStream.read(buffer)
                    if (bytesRead == -1) {
                        break
                    }
                    outputStream.write(buffer, 0, bytesRead)
                }
                StreamUtils.closeQuietly(outputStream)
            }
            zipEntry = zipInputStream.nextEntry
        }
    }

}
