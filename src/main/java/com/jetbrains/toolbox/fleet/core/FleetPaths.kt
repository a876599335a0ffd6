/*
 * Builds per-user Fleet directory paths for logs, caches and settings, each through platformPath,
 * which picks a macOS Library folder, a Windows folder named by an environment variable, or an XDG
 * folder on Linux.
 */
package com.jetbrains.toolbox.fleet.core

import com.jetbrains.toolbox.common.platform.OS
import okio.Path
import okio.Path.Companion.toPath

/**
 * Generates fully qualified path of Fleet logs directory
 */
fun fleetLogDir() = platformPath(
  "Logs",
  "LOCALAPPDATA", "",
  "XDG_CACHE_HOME", ".cache", ""
).let<Path, Path> { if (OS.isMac) it else it.resolve("log") }

/**
 * Generates fully qualified path of Fleet caches directory
 */
fun fleetCachesDir() = platformPath(
  "Caches",
  "LOCALAPPDATA", "",
  "XDG_CACHE_HOME", ".cache", ""
)

/**
 * Generates fully qualified path of settings directory
 */
fun fleetConfigDirectoryPath() = platformPath(
  "Application Support",
  "APPDATA", "",
  "XDG_CONFIG_HOME", ".config", ""
)

/**
 * Environment variables that are unset or empty fall back to home-based defaults; for example, on
 * Linux with XDG_CACHE_HOME unset and home /home/u, fleetLogDir yields
 * /home/u/.cache/JetBrains/Fleet/log.
 */
private fun platformPath(
  macDir: String,
  winVar: String, winSub: String,
  xdgVar: String, xdgDfl: String, xdgSub: String
): Path {
  val userHome = System.getProperty("user.home")
  val path = when (OS.type) {
    OS.Type.Mac -> "$userHome/Library/$macDir/JetBrains/Fleet"

    OS.Type.Windows -> {
      val parent = System.getenv(winVar)?.ifEmpty { null }
        ?: "$userHome\\AppData\\${if (winVar.startsWith("LOCAL")) "Local" else "Roaming"}"
      val dir = "$parent\\JetBrains\\Fleet"
      if (winSub.isNotEmpty()) "$dir\\$winSub" else dir
    }

    OS.Type.Linux -> {
      val parent = System.getenv(xdgVar)?.ifEmpty { null }
        ?: "$userHome/$xdgDfl"
      val dir = "$parent/JetBrains/Fleet"
      if (xdgSub.isNotEmpty()) "$dir/$xdgSub" else dir
    }
    else -> error("Unknown OS")
  }
  return path.toPath()
}
