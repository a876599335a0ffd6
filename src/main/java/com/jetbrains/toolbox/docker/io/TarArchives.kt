/*
 * Packs files into tar streams on the IO dispatcher. A file becomes a one-entry archive, written
 * by a background coroutine into a pipe whose other end the caller reads. An existing tar stream
 * is re-encoded entry by entry into a given output stream.
 */
package com.jetbrains.toolbox.docker.io

import java.io.IOException
import java.io.OutputStream
import java.nio.file.Path
import kotlin.io.copyTo
import kotlin.io.path.inputStream
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.tinylog.kotlin.Logger

/**
 * Prepares an input stream of the file, packed as a single record of a tar archive
 */
suspend fun Path.asTarArchiveInputStream(
    coroutineScope: CoroutineScope,
    archiveFilePath: String,
    forgetOwnership: Boolean,
): TarArchiveInputStream {
    val (input, output) = createPipe(coroutineScope)
    // A separate writer lets the caller read while packing runs. Pipe writes block when the buffer
    // fills, until the reader drains it.
    coroutineScope.launch(Dispatchers.IO) {
        runCatching {
            // Closing this stream ends the archive and closes the pipe's writing end, so the
            // reader sees end of stream.
            TarArchiveOutputStream(output).use { tarArchiveOutputStream ->
                tarArchiveOutputStream.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX)
                inputStream().buffered().use { input ->
                    val entry = TarArchiveEntry(this@asTarArchiveInputStream)
                    entry.name = archiveFilePath
                    if (forgetOwnership) {
                        entry.userId = 0
                        entry.groupId = 0
                        entry.userName = ""
                        entry.groupName = ""
                    }
                    tarArchiveOutputStream.putArchiveEntry(entry)
                    input.copyTo(tarArchiveOutputStream)
                    tarArchiveOutputStream.closeArchiveEntry()
                    yield()
                }
            }
        }.getOrElse {
            // This throw happens inside the launched coroutine, so it reaches the scope rather
            // than the caller of this function.
            throw IOException("Error streaming ${this@asTarArchiveInputStream} as a single tar entry $archiveFilePath", it)
        }
    }
    return TarArchiveInputStream(input)
}

/**
 * Reads input from a [TarArchiveInputStream] and copies it to an [OutputStream].
 *
 * @param outputStream The output stream to which the contents of the tar archive will be copied.
 *
 * @receiver TarArchiveInputStream to read the tar archive from.
 */
suspend fun TarArchiveInputStream.copyTarStreamTo(
    outputStream: OutputStream,
) =
    withContext(Dispatchers.IO) {
        val tarOutputStream = TarArchiveOutputStream(outputStream)
        tarOutputStream.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX)
        try {
            var entry = this@copyTarStreamTo.nextTarEntry
            while (entry != null) {
                tarOutputStream.putArchiveEntry(entry)
                // Copying from a tar input stream stops at the end of the current entry, so
                // directories and empty files get only a header.
                if (entry.isFile && entry.size > 0) {
                    this@copyTarStreamTo.copyTo(tarOutputStream)
                }
                tarOutputStream.closeArchiveEntry()
                yield()
                entry = this@copyTarStreamTo.nextTarEntry
            }
        } catch (e: Throwable) {
            Logger.error(e) { "Error copying tar archive input stream to output stream" }
            throw e
        } finally {
            // finish writes the end-of-archive records, even after an error, but leaves
            // outputStream open.
            tarOutputStream.finish()
        }
    }
