/*
 * Resolves Toolbox directory locations, naming the directory differently for snapshot builds, and
 * turns failed Windows known-folder lookups into null.
 */
@file:JvmName("StandardPathsKt")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.platform.OS
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.Shell32Util
import com.sun.jna.platform.win32.Win32Exception
import okio.Path
import okio.Path.Companion.toPath

object StandardPaths : StandardPathsBase(if (Build.isSNAPSHOT) "Toolbox-Dev" else "Toolbox")

/**
 * The toolbox.log.path property wins; otherwise macOS uses Library/Logs/JetBrains under home, and
 * other systems use a logs folder in the data location.
 */
val logsDirectory: Path
  get() = System.getProperty("toolbox.log.path")?.toPath()
          ?: if (OS.isMac) {
            StandardPaths.home.resolve("Library").resolve("Logs").resolve("JetBrains").resolve(StandardPaths.toolboxDirName)
          }
          else {
            StandardPaths.toolboxDataLocation.resolve("logs")
          }

// Returns null when the known folder cannot be resolved.
fun getKnownFolderPathOrNull(knownFolderId: Guid.GUID): String? {
  return try {
    Shell32Util.getKnownFolderPath(knownFolderId)
  }
  catch (e: Win32Exception) {
    null
  }
}
