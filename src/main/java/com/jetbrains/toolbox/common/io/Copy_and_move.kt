/*
 * Copies or moves file trees between okio file systems. Both public recursive entry points
 * delegate to one private walker and differ only in whether each source entry is deleted after it
 * is handled. Directories are created on the target and their children walked depth-first. A file
 * is copied by NIO when both sides are the system file system, by the file system's own copy when
 * source and target are the same object, and by a buffered stream otherwise. The atomic-move
 * helper tries a real atomic move first and falls back to the recursive move on IOException.
 */
package com.jetbrains.toolbox.common.io

import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption

import okio.FileSystem
import okio.Path
import okio.buffer

import org.tinylog.kotlin.Logger

private fun FileSystem.copyOrMoveRecursively(
  sourcePath: Path,
  targetPath: Path,
  deleteSource: Boolean,
  targetFileSystem: FileSystem,
  retries: Int,
  overwriteExisting: Boolean,
) {
  try {
    val fileMetadata = metadata(sourcePath)

    if (fileMetadata.isDirectory) {
      targetFileSystem.createDirectories(targetPath)

      list(sourcePath).forEach {
        // Each child keeps its path relative to the source directory, so child /src/x of source
        // /src lands at targetPath/x.
        copyOrMoveRecursively(it, targetPath.resolve(it.relativeTo(sourcePath)), deleteSource, targetFileSystem, retries, overwriteExisting)
      }
    }
    else {
      // createDirectories is no-op if the directory already exists
      targetPath.parent?.let { targetFileSystem.createDirectories(it) }

      // Deleting first lets the copy replace the file; otherwise the NIO copy below, which has no
      // REPLACE_EXISTING, throws FileAlreadyExistsException for an existing target.
      if(overwriteExisting && targetFileSystem.exists(targetPath)) {
        targetFileSystem.delete(targetPath)
      }

      if (isSystem && targetFileSystem.isSystem) {
        // COPY_ATTRIBUTES keeps timestamps and similar attributes, and NOFOLLOW_LINKS copies a
        // symbolic link itself rather than the file it points to.
        java.nio.file.Files.copy(
          sourcePath.toNioPath(),
          targetPath.toNioPath(),
          StandardCopyOption.COPY_ATTRIBUTES,
          LinkOption.NOFOLLOW_LINKS
        )
      }
      // Same filesystem on both sides: let it copy the file itself
      else if (this == targetFileSystem) {
        copy(sourcePath, targetPath)
      }
      else {
        source(sourcePath).buffer().use { inSource ->
          targetFileSystem.sink(targetPath).buffer().use { outSink ->
            outSink.writeAll(inSource)
          }
        }
      }
    }
    // This runs only after a directory's children are handled, so in move mode the directory is
    // already empty when it is deleted.
    if (deleteSource) delete(sourcePath)
  }
  catch (e: Exception) {
    // A retry restarts this entry from the top, including a directory's whole subtree; with the
    // default of 3, an entry is tried at most four times before the last exception propagates.
    if (retries > 0) {
      Logger.debug(e, "Failed to copy $sourcePath to $targetPath: ${e.message}. Retrying")
      copyOrMoveRecursively(sourcePath, targetPath, deleteSource, targetFileSystem, retries - 1, overwriteExisting)
    }
    else {
      throw e
    }
  }
}

fun FileSystem.copyRecursively(sourcePath: Path,
                               targetPath: Path,
                               targetFileSystem: FileSystem = this,
                               overwriteExisting: Boolean = false) {
  copyOrMoveRecursively(sourcePath, targetPath, false, targetFileSystem, 3, overwriteExisting)
}

fun FileSystem.moveRecursively(sourcePath: Path,
                               targetPath: Path,
                               targetFileSystem: FileSystem = this,
                               overwriteExisting: Boolean = false) {
  copyOrMoveRecursively(sourcePath, targetPath, true, targetFileSystem, 3, overwriteExisting)
}

fun FileSystem.safeAtomicMove(sourcePath: Path, targetPath: Path, overwriteExisting: Boolean = false) {
  try {
    Logger.info("Moving $sourcePath -> $targetPath atomically")
    this.atomicMove(sourcePath, targetPath)
    Logger.info("Moved $sourcePath -> $targetPath atomically")
  }
  catch (e: IOException) {
    Logger.info("Atomic move from $sourcePath to $targetPath failed with message <${e.message}>, proceeding with copy-and-delete")
    this.moveRecursively(sourcePath, targetPath, overwriteExisting=overwriteExisting)
    Logger.info("Copied $sourcePath to $targetPath, deleting $sourcePath")
  }
}

/**
 * REPLACE_EXISTING overwrites the target in one step, and nothing falls back here, so a move the
 * platform cannot do atomically throws.
 */
fun unsafeRename(sourcePath: Path, targetPath: Path) {
  Files.move(
    sourcePath.toNioPath(),
    targetPath.toNioPath(),
    StandardCopyOption.ATOMIC_MOVE,
    StandardCopyOption.REPLACE_EXISTING
  )
}
