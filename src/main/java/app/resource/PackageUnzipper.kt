/*
 * Extracts "package.zip" from the app assets into the app cache dir, keeping the zip's folder
 * structure. A "package" folder in the cache dir is taken as proof of an earlier extraction, so
 * the archive is expected to hold that top-level folder. The work runs synchronously inside
 * suspendCancellableCoroutine on the caller's thread, so the caller chooses the dispatcher. On
 * failure the package folder is removed and the exception is rethrown to the caller.
 */
package app.resource

import android.content.Context
import app.media.thumbnail.StreamUtils
import app.media.thumbnail.AppUtils.logDefault
import com.pelvenia.color.paint.filto.ZApp
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

object PackageUnzipper {
    private fun getCacheDirPath(): String {
        return ZApp.instance.cacheDir.absolutePath
    }

    // Resumes with false, having unzipped nothing, when no context is given
    suspend fun unzipPackage(context: Context?) {
        // unzipPackage discards the Boolean and returns Unit, but an exception passed to
        // resumeWithException still reaches the caller.
        suspendCancellableCoroutine<Boolean> { continuation ->
            if (context != null) {
                val cacheDir = File(getCacheDirPath())
                val packageSubDir = File(getCacheDirPath() + File.separator + "package")
                if (!packageSubDir.exists()) {
                    var assetInputStream: InputStream? = null
                    try {
                        assetInputStream = context.assets.open("package.zip")
                        unzipPackageEntries(assetInputStream, cacheDir)
                        continuation.resume(true)
                    } catch (e: Exception) {
                        logDefault(msg = "unZip local filter error==${e.message}")
                        // Removing the partial folder lets the next call retry extraction instead
                        // of seeing a finished package.
                        File(getCacheDirPath() + File.separator + "package").deleteRecursively()
                        continuation.resumeWithException(e)
                    } finally {
                        StreamUtils.closeQuietly(assetInputStream)
                    }
                } else {
                    continuation.resume(true)
                }
            } else {
                continuation.resume(false)
            }
        }
    }

    private fun unzipPackageEntries(inputStream: InputStream, targetDir: File) {
        val zipInputStream = ZipInputStream(inputStream)
        var zipEntry: ZipEntry? = zipInputStream.nextEntry

        while (zipEntry != null) {
            // The empty branch keeps the entry; names containing "MACOSX" or ".DS_Store", in any
            // case, are skipped.
            if (!zipEntry.name.contains("MACOSX", true) && !zipEntry.name.contains(".DS_Store", true)) {
            } else {
                zipEntry = zipInputStream.nextEntry
                continue
            }

            // Entry names are used as paths relative to targetDir, so "package/a/b.json" lands at
            // cacheDir/package/a/b.json.
            val entryFile = File(targetDir, zipEntry.name)
            if (zipEntry.isDirectory) {
                if (!entryFile.exists()) {
                    entryFile.mkdirs()
                }
            } else {
                // Folders are created only from directory entries, so a file relies on its
                // folder's entry coming first. Otherwise this open throws, and unzipPackage
                // removes the package folder.
                val outputStream = FileOutputStream(entryFile)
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
