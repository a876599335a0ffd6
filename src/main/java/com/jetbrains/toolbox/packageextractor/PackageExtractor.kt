/*
 * Common contract for extractors: unpack an archive into a directory, optionally dropping leading
 * path levels.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.common.FileExtension
import okio.Path

interface PackageExtractor {
    val supportedArchiveExtensions: Set<FileExtension>
    suspend fun extract(archive: Path, destinationDirectory: Path, stripDirectories: Int)
}
