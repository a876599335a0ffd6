/*
 * Deletes a tree, and if the bulk delete fails walks it child by child, returning whether the path
 * ended up gone.
 */
package com.jetbrains.toolbox.common.io

import java.io.IOException

import okio.FileSystem
import okio.Path

import org.tinylog.kotlin.Logger

fun FileSystem.forceDeleteRecursively(path: Path): Boolean {
  try {
    deleteRecursively(path)
  }
  catch (e: IOException) {
    Logger.trace("Failed to delete $path by deleteRecursively")
    // A path that no longer exists counts as deleted.
    val metadata = metadataOrNull(path) ?: return true
    val childrenDeleted = if (!metadata.isDirectory) {
      true
    }
    else {
      // The recursive call comes first in the && so every child is still tried after one fails.
      list(path).fold(true) { acc, p ->
        forceDeleteRecursively(p) && acc
      }
    }

    try {
      delete(path)
    }
    catch (e: IOException) {
      // Logging only when all children went keeps a single failure from being reported at every
      // ancestor.
      if (childrenDeleted) {
        Logger.debug("Failed to delete '$path': ${e.message}")
      }
      return false
    }
  }
  return true
}
