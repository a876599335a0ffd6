/*
 * Reads the key/value pairs of a desktop entry file into an ordered map, reading no further than
 * its main section. It also finds a channel's desktop-file extension and starts
 * update-desktop-database for a directory without waiting.
 */
package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.tools.model.Channel
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

/**
 * Returns the first matching extension, or null if there is none.
 */
val Channel.dotDesktopFileChannelExtension: DotDesktopFileChannelExtension?
  get() = this.extensions.filterIsInstance<DotDesktopFileChannelExtension>().firstOrNull()

internal fun FileSystem.parseDotDesktopFile(dotDesktopFilePath: Path): Map<String, String> {
  val result = LinkedHashMap<String, String>()

  // A file whose size is unknown or above 50,000 bytes is never read, and an empty map is
  // returned.
  val maxExpectedSize = 50_000L
  val fileSize = metadata(dotDesktopFilePath).size
  if (fileSize == null) {
    Logger.debug("Can't obtain size of '$dotDesktopFilePath', treating the file as empty")
    return result
  } else if (fileSize > maxExpectedSize) {
    Logger.debug("The desktop file '$dotDesktopFilePath' is  suspiciously large ($fileSize bytes), treating the file as empty")
    return result
  }

  source(dotDesktopFilePath).buffer().use {
    while (true) {
      val line = it.readUtf8Line() ?: break
      if (line.startsWith("#") || line.isEmpty()) continue
      // Keys that appear before any section header are also collected.
      val sectionMatch = desktopFileSectionRegex.matchEntire(line)
      if (sectionMatch == null) {
        // Splits only at the first '=', so "Exec=a=b" gives "Exec" -> "a=b". Lines without '=' are
        // dropped. For a repeated key the later value wins, but the key keeps its first position.
        val splitLine = line.split('=', limit = 2)

        if (splitLine.size != 2) continue

        val (name, value) = splitLine

        result[name] = value
      } else {
        // stop reading at the first section other than the main entry
        if (line != "[Desktop Entry]") break
      }
    }
  }

  return result
}

fun ShellEnvironment.updateMimeTypesCacheDb(path: Path) {
  val udd = findExecutable("update-desktop-database")
  if (udd != null) {
    // The path is passed as a single argument, and the process is not awaited.
    Processes.forkProcessNoWait(udd, listOf(path.toString()))
  } else {
    Logger.debug("update-desktop-database not found")
  }
}

/**
 * Matches a whole line in brackets whose inner characters are ASCII but not brackets, e.g.
 * "[Desktop Action new]". "[a[b]" does not match, so it falls through to key parsing.
 */
private val desktopFileSectionRegex = Regex("^\\[(?>(?![\\[\\]])[\\x00-\\x7F])*]$")
