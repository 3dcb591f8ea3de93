/*
 * Wraps blocking file work in suspend functions: reading UTF-8 text with light cleanup, writing
 * text, streaming an HTTP response body to a file with progress, and extracting a zip archive into
 * a folder. Each function does its I/O directly inside suspendCancellableCoroutine and resumes
 * once, after the streams are closed. Failures come back as "" or false, except in writeText,
 * which passes the exception to the caller.
 */
package app.display.util

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.charset.Charset
import java.util.zip.ZipInputStream
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.io.readLines
import kotlin.io.use
import kotlin.text.Charsets
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.ResponseBody

object FileHelper {

    // Returns "" when the file cannot be read
    suspend fun readText(file: File, checkError: Boolean = true): String = suspendCancellableCoroutine { cont ->
        cont.resume(try {
            val reader = InputStreamReader(FileInputStream(file), Charset.forName("UTF-8"))
            // use closes the reader whichever helper runs, and only one helper runs because
            // readLines uses up the stream.
            reader.use {
                // Drops a trailing comma that directly precedes a closing "]" or "}"
                fun checkErrorSafeRead() : String {
                    // Lines are joined with no newline, so the result is a single line: "  \"a\":
                    // 1," followed by "}" becomes "\"a\": 1}".
                    val lines = it.readLines()
                    return lines.foldIndexed(StringBuilder(), {i : Int, acc: StringBuilder, s: String ->
                        if(i != lines.size - 1) {
                            val current = s.trim()
                            val next = lines[i + 1].trim()
                            // Only the line with the comma is trimmed; other lines keep their
                            // indentation.
                            if(current.endsWith(",") && (next.startsWith("]") || next.startsWith("}"))) acc.append(current.dropLast(1))
                            else acc.append(s)
                        } else acc.append(s)
                    }).toString()
                }
                // Skips "//" comment lines and blank lines
                fun safeRead() : String {
                    // The "//" test is on the raw line, so an indented comment such as "  // x" is
                    // kept; each kept line gets "\n" back.
                    return it.readLines().foldIndexed(StringBuilder(), { _, acc, s ->
                        if(!s.startsWith("//") && s.isNotEmpty() && s.isNotBlank()) acc.append(s).append("\n")
                        acc
                    }).toString()
                }
                // checkError picks between the comma repair and dropping comments and blank lines;
                // the two are never combined.
                if(checkError) checkErrorSafeRead()
                else safeRead()
            }
        } catch (e: Exception) {
            ""
        })
    }

    /**
     * FileOutputStream empties an existing file before the text is written.
     */
    suspend fun writeText(file: File, text: String) : Boolean = suspendCancellableCoroutine { cont ->
        try {
            val writer = OutputStreamWriter(FileOutputStream(file), Charsets.UTF_8)
            writer.use {
                it.write(text)
                it.flush()
            }
            // The true result is resumed only after use has closed the writer, so the bytes are on
            // disk.
            cont.resume(true)
        } catch (e: Exception) {
            cont.resumeWithException(e)
        }
    }

    suspend fun downloadTo(file: File, body: ResponseBody, onProgress: ((Float) -> Unit) ): Boolean = suspendCancellableCoroutine { cont ->
        cont.resume(try {
            // The length is read before streaming so progress and the final size check use the
            // same number.
            val contentLength = body.contentLength()
            var downloaded = 0
            FileOutputStream(file).use { output ->
                body.byteStream().use { input ->
                    val bytes = ByteArray(2048)
                    while (true) {
                        val current = input.read(bytes)
                        if (current == -1) break
                        downloaded += current
                        // Progress, only when the server sent a length (-1 when it did not)
                        if (contentLength > 0) onProgress.invoke(downloaded.toFloat() / contentLength)
                        output.write(bytes, 0, current)
                    }
                }
            }
            // A file shorter or longer than the length the server sent is deleted and reported as
            // false; with no length (-1, a chunked answer) the finished stream is the whole file.
            if (contentLength != -1L && file.length() != contentLength) {
                file.delete()
                false
            } else true
        } catch (e: Exception) {
            false
        })
    }

    suspend fun unzipTo(file: File, newPath: String) : Boolean = suspendCancellableCoroutine { cont ->
        cont.resume(try {
            // The archive is deleted only when every entry is extracted; on an exception it stays
            // and false is returned.
            ZipInputStream(FileInputStream(file)).use {
                val targetDir = File(newPath)
                if (!targetDir.exists()) targetDir.mkdirs()
                val absolutePath = StringBuilder(newPath)
                val basePath = targetDir.canonicalPath + File.separator
                while (true) {
                    val entry = it.nextEntry ?: break
                    val name = entry.name
                    // Any entry whose path contains "MACOSX", in any case, is skipped along with
                    // its data.
                    if (name.contains("MACOSX", ignoreCase = true)) continue
                    if (entry.isDirectory) continue
                    // The first folder of the entry name is dropped, so "folder/a.png" lands as
                    // "a.png" under newPath; a name with no separator is kept whole.
                    val target = File(absolutePath.toString(), entry.name.substringAfter(File.separator))
                    // Entries whose canonical path would fall outside the target folder, such as
                    // "x/../../a", are skipped.
                    if (!target.canonicalPath.startsWith(basePath)) continue
                    // A deeper entry such as "folder/sub/a.png" needs its "sub" folder made first.
                    target.parentFile?.mkdirs()
                    FileOutputStream(target).use { output ->
                        val bytes = ByteArray(2048)
                        while (true) {
                            // read stops with -1 at the end of the current entry, not the whole
                            // archive.
                            val current = it.read(bytes)
                            if (current == -1) break
                            output.write(bytes, 0, current)
                        }
                    }
                }
            }
            file.delete()
            true
        } catch (e: Exception) {
            false
        })
    }
}
