/*
 * Looks up a tool's icon image and caches it as a file under the desktop icons cache directory,
 * rewriting the file only when its bytes differ. It also starts an icon cache refresh without
 * waiting for it to finish.
 */
package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.tools.image.fileExtension
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

internal fun FileSystem.writeIconIfNecessary(
  imageManager: ImageManager,
  dotDesktopIconsCachePath: Path,
  toolInstance: ToolInstance,
  dotDesktopFileName: Path
): Path? {
  val icon = toolInstance.tool.icon ?: return null

  val imageData = imageManager.resolve(icon) ?: return null

  // The file name is "<desktop file name>.icon" combined with the resolved image type's extension.
  val iconPath = dotDesktopIconsCachePath.resolve(
    imageData.type.fileExtension.appendTo("$dotDesktopFileName.icon")
  )

  // Reading the current bytes first avoids rewriting an unchanged icon. The cache directory is
  // created only when a write is actually needed.
  val existingIcon = if (exists(iconPath)) source(iconPath).buffer().use { it.readByteArray() } else null
  if (existingIcon == null || !existingIcon.contentEquals(imageData.bytes)) {
    createDirectories(dotDesktopIconsCachePath)
    sink(iconPath).buffer().use {
      it.write(imageData.bytes)
    }
  }
  // The path is returned whether or not a write happened.
  return iconPath
}

fun ShellEnvironment.updateIconCache() {
  val uic = findExecutable("update-icon-caches")
  if (uic != null) {
    // The process is not awaited. A missing executable is only logged.
    Processes.forkProcessNoWait(uic, listOf("-f"))
  } else {
    Logger.debug("update-icon-caches not found")
  }
}
