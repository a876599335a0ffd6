package com.jetbrains.toolbox.common.io

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import java.nio.file.Files
import okio.FileSystem
import okio.ForwardingFileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Counts as system when the delegate chain of a ForwardingFileSystem ends at FileSystem.SYSTEM,
 * because the extensions below go straight to the real disk through java.nio and java.io.
 */
val FileSystem.isSystem: Boolean get() = this == FileSystem.SYSTEM || (this is ForwardingFileSystem && delegate.isSystem)

/**
 * Shortcut for the [Files.isWritable] method.
 *
 * Warning: Only exists if linked to the [FileSystem.SYSTEM]
 */
fun FileSystem.isWritable(file: Path): Boolean {
    assertNotMainThread()
    requireSystemFS("isWritable")
    return Files.isWritable(file.toNioPath())
}

/**
 * Shortcut for the [Files.isReadable] method.
 *
 * Warning: Only exists if linked to the [FileSystem.SYSTEM]
 */
fun FileSystem.isReadable(file: Path): Boolean {
    assertNotMainThread()
    requireSystemFS("isReadable")
    return Files.isReadable(file.toNioPath())
}

/**
 * Shortcut for the [Files.isExecutable] method.
 *
 * Warning: Only exists if linked to the [FileSystem.SYSTEM]
 */
fun FileSystem.isExecutable(file: Path): Boolean {
    assertNotMainThread()
    requireSystemFS("isExecutable")
    return Files.isExecutable(file.toNioPath())
}

/**
 * Shortcut for the [File.setReadable] method.
 *
 * Warning: Only exists if linked to the [FileSystem.SYSTEM]
 */
fun FileSystem.setReadable(file: Path, readable: Boolean, ownerOnly: Boolean) {
    assertNotMainThread()
    requireSystemFS("setReadable")
    file.toFile().setReadable(readable, ownerOnly)
}

/**
 * Shortcut for the [File.setWritable] method.
 *
 * Warning: Only exists if linked to the [FileSystem.SYSTEM]
 */
fun FileSystem.setWritable(file: Path, writable: Boolean, ownerOnly: Boolean) {
    assertNotMainThread()
    requireSystemFS("setWritable")
    file.toFile().setWritable(writable, ownerOnly)
}

/**
 * Shortcut for the [File.setExecutable] method.
 *
 * Warning: Only exists if linked to the [FileSystem.SYSTEM]
 */
fun FileSystem.setExecutable(file: Path, executable: Boolean, ownerOnly: Boolean = true) {
    assertNotMainThread()
    requireSystemFS("setExecutable")
    file.toFile().setExecutable(executable, ownerOnly)
}

private fun FileSystem.requireSystemFS(methodName: String) {
    // Throws IllegalArgumentException for any other file system, because toNioPath and toFile
    // would act on the real disk and bypass an in-memory or fake file system.
    require(isSystem) { "$methodName(..) extension supports only FileSystem.SYSTEM" }
}

/**
 * Returns the directory itself when it is named ".app". Otherwise it returns the one child ".app"
 * directory, or null when there is none, there is more than one, or listing fails.
 */
fun FileSystem.getMacAppUnderDirectory(directory: Path): Path? {
    if (directory.name.endsWith(".app")) return directory

    return listOrNull(directory)
        .orEmpty().singleOrNull {
            it.name.endsWith(".app") && metadata(it).isDirectory
        }
}

/**
 * Unreadable or special entries count as zero instead of failing the whole walk. A directory's own
 * size is added to the size of its children.
 */
fun FileSystem.calculateSizeRecursively(path: Path): FileSize {
    val metadata = metadataOrNull(path) ?: run {
        Logger.debug { "Failed to get metadata for $path, assuming zero size" }
        return 0.bytes
    }

    if (!metadata.isDirectory && !metadata.isRegularFile) {
        Logger.debug { "$path is neither a directory nor a regular file, assuming zero size" }
        return 0.bytes
    }

    val ownSize = metadata.size?.bytes ?: run {
        Logger.debug { "Failed to get size for $path, assuming zero size" }
        0.bytes
    }

    val children = listOrNull(path) ?: emptyList()

    return ownSize + children.map { calculateSizeRecursively(it) }.sum()
}

val Long.bytes: FileSize get() = FileSize(this)

val Int.bytes: FileSize get() = FileSize(this.toLong())

/**
 * Returns the sum of all sizes in the collection.
 */
fun Iterable<FileSize>.sum(): FileSize {
    var sum = 0L
    for (element in this) {
        sum += element.bytes
    }
    return sum.bytes
}

inline fun FileSize?.orZero(): FileSize = this ?: FileSize.ZERO

/**
 * Any Exception, including one for a missing path, is logged and turned into null.
 */
inline fun FileSystem.canonicalizeOrNull(path: Path): Path? {
    return try {
        canonicalize(path)
    } catch (e: Exception) {
        Logger.error(e, "Failed to canonicalize $path")
        null
    }
}
