/*
 * Adapts an extractor that cannot strip directories to the PackageExtractor contract: it extracts
 * everything first, then removes leading directory levels from the destination in place.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.common.FileExtension
import okio.FileSystem
import okio.Path

/**
 * Extractor that supports stripping a certain number of directories.
 */
class StrippingExtractor(private val extractor: NonStrippingExtractor, private val fileSystem: FileSystem) : PackageExtractor {
    override val supportedArchiveExtensions: Set<FileExtension>
        get() = extractor.supportedArchiveExtensions

    override suspend fun extract(archive: Path, destinationDirectory: Path, stripDirectories: Int) {
        extractor.extract(archive, destinationDirectory)
        // Stripping runs after extraction because it works on files already on disk; zero or a
        // negative count leaves the tree unchanged.
        fileSystem.stripDirectories(destinationDirectory, stripDirectories)
    }
}
