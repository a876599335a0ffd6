package com.jetbrains.toolbox.common.io

import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.io.path.isRegularFile
import kotlin.io.path.relativeTo

/** Writes an archive entry by entry; closing it finishes the archive. */
sealed class Compressor : AutoCloseable {
    /** Adds the files under [directory], named by their path inside it. */
    abstract fun addDirectory(directory: Path)

    abstract fun addFile(name: String, file: Path)

    abstract fun addFile(name: String, content: ByteArray)

    /** Copies the entries of the zip archive in [zip] under the folder [prefix]. */
    abstract fun addAllFromZip(zip: InputStream, prefix: String)

    class Zip(output: OutputStream) : Compressor() {
        private val zip = ZipOutputStream(output)

        /** The deflate level, 0 (store) to 9 (smallest). */
        fun withLevel(level: Int): Zip = apply { zip.setLevel(level) }

        override fun addDirectory(directory: Path) {
            Files.walk(directory).use { paths ->
                paths.filter { it.isRegularFile() }.forEach {
                    addFile(it.relativeTo(directory).joinToString("/"), it)
                }
            }
        }

        override fun addFile(name: String, file: Path) {
            Files.newInputStream(file).use { addEntry(name, it) }
        }

        override fun addFile(name: String, content: ByteArray) {
            addEntry(name, content.inputStream())
        }

        override fun addAllFromZip(zip: InputStream, prefix: String) {
            val input = ZipInputStream(zip)
            generateSequence { input.nextEntry }.filterNot { it.isDirectory }.forEach { addEntry("$prefix/${it.name}", input) }
        }

        private fun addEntry(name: String, content: InputStream) {
            zip.putNextEntry(ZipEntry(name))
            content.copyTo(zip)
            zip.closeEntry()
        }

        override fun close() = zip.close()
    }
}
