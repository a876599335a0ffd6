package com.jetbrains.toolbox.tools.uninstaller

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.io.safeAtomicMove
import com.jetbrains.toolbox.tools.UninstallResult
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Moves the installation directory to [backupTo] when given, so that the build can be rolled back,
 * or else removes it: it is first moved to a temporary path, so that the tool's place is free at
 * once, and deleted from there in the background.
 */
fun FileSystem.removeInstallDir(installDir: Path, backupTo: Path?, fileUtils: FileUtils): UninstallResult = try {
    if (backupTo != null) {
        backupTo.parent?.let { createDirectories(it) }
        safeAtomicMove(installDir, backupTo)
    } else if (exists(installDir)) {
        val trash = fileUtils.newTempPath(installDir.name)
        try {
            safeAtomicMove(installDir, trash)
            fileUtils.asyncDelete(trash)
        } catch (e: Exception) {
            Logger.warn(e, "Cannot move $installDir aside, deleting it in place")
            deleteRecursively(installDir)
        }
    }
    UninstallResult.Success
} catch (e: Exception) {
    Logger.error(e, "Cannot remove $installDir")
    UninstallResult.UnknownFailure(e.message.orEmpty())
}
