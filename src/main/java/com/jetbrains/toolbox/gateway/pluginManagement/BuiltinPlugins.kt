/*
 * Declares the plugins bundled with the app and a helper that extracts a zip archive into a
 * directory. Each BuiltinPlugin holds an id, a name, a description, the current build number, an
 * SVG icon, its extension class name and optional background color pairs. unzip walks every
 * archive entry, checks each target with isWithinDirectory, and returns the paths of the files it
 * wrote.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.gateway.BackgroundColors
import com.jetbrains.toolbox.gateway.BuiltinPlugin
import com.jetbrains.toolbox.gateway.Color
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.gateway.ThemeColor
import com.jetbrains.toolbox.gateway.dummy.dummyIcon
import com.jetbrains.toolbox.gateway.spaceport.SpaceportProvider
import com.jetbrains.toolbox.gateway.ssh.SshRemoteProvider
import com.jetbrains.toolbox.platform.image.ImageData
import okio.FileSystem
import okio.Path.Companion.toPath
import okio.buffer
import okio.openZip
import org.tinylog.kotlin.Logger
import java.io.IOException

object BuiltinPlugins {
  internal val dummy = BuiltinPlugin(
    PluginId("dummy"),
    "Dummy",
    "Connect to a client running locally",
    Build.buildNumber,
    ImageData(dummyIcon, ImageData.Type.SVG),
    "com.jetbrains.toolbox.gateway.dummy.DummyRemoteDevExtension"
  )
  internal val spaceport = BuiltinPlugin(
    PluginId("spaceport"),
    "CodeCanvas",
    "Connect to a CodeCanvas",
    Build.buildNumber,
    ImageData(SpaceportProvider.icon, ImageData.Type.SVG, false),
    "com.jetbrains.toolbox.gateway.spaceport.SpaceportRemoteDevExtension",
    BackgroundColors(
      ThemeColor(Color("#CFF0C0"), Color("#123956")),
      ThemeColor(Color("#B0DEFF"), Color("#1B3466")),
      ThemeColor(Color("#AFFAD1"), Color("#166A60")),
      ThemeColor(Color("#A8D7D4"), Color("#0E3845")),
      ThemeColor(Color("#98E0B9"), Color("#0D3937")),
      ThemeColor(Color("#95B8E1"), Color("#2F4285"))
    )
  )

  internal val ssh = BuiltinPlugin(
    PluginId("ssh"),
    "SSH",
    "Connect to a remote machine via SSH",
    Build.buildNumber,
    ImageData(SshRemoteProvider.icon, ImageData.Type.SVG),
    "com.jetbrains.toolbox.gateway.ssh.SshRemoteDevExtension",
    BackgroundColors(
      ThemeColor(Color("#9AC7E1"), Color("#233835")),
      ThemeColor(Color("#AED1F9"), Color("#1F2D5F")),
      ThemeColor(Color("#BDAEFF"), Color("#4D2999")),
      ThemeColor(Color("#B1C4F3"), Color("#193045")),
      ThemeColor(Color("#A6B3EF"), Color("#29213C")),
      ThemeColor(Color("#C8DDF7"), Color("#1F2D5F"))
    )
  )
  /**
   * The order is dummy, spaceport, ssh; on a non-snapshot build takeIf yields null and
   * listOfNotNull drops it, leaving two entries.
   */
  val available = listOfNotNull(dummy.takeIf { Build.isSNAPSHOT }, spaceport, ssh)
}

fun unzip(fileSystem: FileSystem, zipFile: okio.Path, targetDir: okio.Path): List<okio.Path> {
  val unzippedFiles = mutableListOf<okio.Path>()
  try {
    val zipFs = fileSystem.openZip(zipFile)

    for (sourcePath in zipFs.listRecursively("/".toPath())) {
      // Zip entries are listed as absolute paths such as /lib/a.jar; stripping the slash makes
      // resolve nest them under targetDir instead of replacing it.
      val targetPath = targetDir.resolve(sourcePath.toString().removePrefix("/"))
      if (!isWithinDirectory(targetDir, targetPath)) {
        throw IOException("Zip entry $sourcePath is outside of the target directory")
      }
      val metadata = zipFs.metadata(sourcePath)
      if (metadata.isDirectory) {
        fileSystem.createDirectories(targetPath)
      } else {
        fileSystem.createDirectories(targetPath.parent!!)
        // Each entry is read fully into memory before it is written out.
        val content = zipFs.source(sourcePath).buffer().use { it.readByteArray() }
        fileSystem.sink(targetPath).buffer().use { it.write(content) }
        // Only files are collected; directories are created but not returned.
        unzippedFiles += targetPath
      }
    }
  } catch (e: Exception) {
    Logger.error(e, "Failed to unzip $zipFile to $targetDir")
    throw IOException("Failed to unzip plugin", e)
  }
  return unzippedFiles
}

private fun isWithinDirectory(baseDir: okio.Path, path: okio.Path): Boolean {
  return try {
    // relativeTo throws IllegalArgumentException when the paths have different roots, which counts
    // as outside. For base /t and path /t/../x, normalization gives /x and the relative path ../x,
    // so the result is false.
    val relative = path.normalized().relativeTo(baseDir.normalized())
    relative.isRelative && relative.segments.none { it == ".." }
  } catch (e: IllegalArgumentException) {
    false
  }
}
