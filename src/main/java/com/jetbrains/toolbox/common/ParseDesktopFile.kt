/*
 * Reads key=value pairs from the main section of a .desktop file into a map. A missing file, an
 * unknown size or a size over 50,000 bytes gives an empty map without reading. A later duplicate
 * key overwrites the earlier one.
 */
package com.jetbrains.toolbox.common

import kotlin.text.Regex

import okio.FileSystem
import okio.Path
import okio.buffer

import org.tinylog.kotlin.Logger

/**
 * Matches a whole section header: brackets around ASCII characters with no inner brackets.
 */
private val desktopFileSectionRegex = Regex("^\\[(?>(?![\\[\\]])[\\x00-\\x7F])*]$")

fun FileSystem.parseDesktopFile(path: Path): Map<String, String> = buildMap {
    val metadata = metadataOrNull(path)
    if (metadata == null) {
        Logger.debug("Skipping non-existent .desktop file '$path'")
        return@buildMap
    }

    val fileSize = metadata.size
    if (fileSize == null) {
        Logger.debug("Skipping .desktop file '$path' of unknown size")
        return@buildMap
    }

    if (fileSize > 50_000) {
        Logger.debug("Skipping suspiciously large desktop file '$path' of size $fileSize")
        return@buildMap
    }

    source(path).buffer().use { bufferedSource ->
        while (!bufferedSource.exhausted()) {
            val line = bufferedSource.readUtf8Line()
            // Only a '#' in the first column marks a comment, so an indented comment containing
            // '=' is stored as an entry.
            if (line.isNullOrBlank() || line.startsWith("#")) continue
            // Any other header ends the read, even one before "[Desktop Entry]", which then leaves
            // the map empty.
            if (desktopFileSectionRegex.matchEntire(line) == null) {
                // Split into key and value at the first '='
                val keyValue = line.split('=', limit = 2)
                if (keyValue.size == 2) {
                    // Key and value are stored untrimmed, so "Name = X" gives key "Name " and
                    // value " X".
                    put(keyValue[0], keyValue[1])
                }
            } else if (line != "[Desktop Entry]") {
                // Stop reading at the first section other than the main one
                break
            }
        }
    }
}
