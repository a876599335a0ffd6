package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.shell.ShellEnvironment
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * Extracts a ZIP into a directory
 *
 * @param shellEnv The shell runtime environment
 */
fun extractZip(shellEnv: ShellEnvironment, fileSystem: FileSystem, sourceFile: Path, targetDir: Path) {
  val sourcePath = sourceFile.normalized().toString()
  val targetPath = targetDir.normalized().toString()
  if (OS.isWindows) {
    val sevenzip = locate7zWin32(fileSystem)
    // 7-Zip "x" extracts with full paths and "-y" answers yes to every prompt. The output
    // directory follows -o with no space.
    executeProcess(sevenzip, listOf("x", "-y", "-o$targetPath", sourcePath))
  }
  else {
    // unzip expects the archive first, then -d and the target directory.
    val args = listOf(sourcePath, "-d", targetPath)
    shellEnv.findExecutable("unzip")?.let {
      executeProcess(it, args)
    } ?: run {
      Logger.error("Cannot find unzip")
      error("Cannot find unzip")
    }
  }
}

private fun executeProcess(path: Path, arguments: List<String>) {
  Processes.executeProcessAndWait(path.toFile(), arguments)
}

/**
 * Search order is the application dir, then the working dir, then ../deps/7z (relative to the
 * working dir) on snapshot builds only. The first existing 7z.exe wins; otherwise this throws.
 */
private fun locate7zWin32(fileSystem: FileSystem): Path {
  // try to find 7z inside the app directory
  val installDir = StandardPaths.applicationDir

  installDir.resolve("7z.exe").takeIf(fileSystem::exists)?.let {
    return it
  }

  // or in the working directory
  System.getProperty("user.dir").toPath()
    .resolve("7z.exe")
    .takeIf(fileSystem::exists)
    ?.let {
      return it
    }

  if (Build.isSNAPSHOT) {
    // snapshot builds also look in the deps directory
    val searchRoot = "../deps/7z/".toPath()
    searchRoot.resolve("7z.exe").takeIf(fileSystem::exists)?.let {
      return it
    }
  }

  error("Failed to find 7zip executable in the package")
}
