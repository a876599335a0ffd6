/*
 * Extraction is one external 7-Zip run with no directory stripping; the only follow-up depends on
 * the archive's own file extension, not on what was unpacked.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.common.io.extensionWithoutDot
import com.jetbrains.toolbox.interop.ProcessRunner
import okio.FileSystem
import okio.Path

/**
 * Uses 7Zip to extract windows archives. Supports tar.gz, tgz and exe archives, and removes the $PLUGINSDIR
 * directory left by exe archives if present.
 */
class Windows7zExtractor(
        private val fileSystem: FileSystem,
        private val processRunner: ProcessRunner,
        private val sevenZipLocator: SevenZipLocator) : NonStrippingExtractor {

    override val supportedArchiveExtensions: Set<FileExtension>
        get() = setOf(FileExtension("tar.gz"), FileExtension("tgz"), FileExtension("exe"))

    override suspend fun extract(archive: Path, destinationDirectory: Path) {
        val executablePath: Path = sevenZipLocator.executablePath
        // x keeps the archive's paths, -y answers every prompt with yes so the process never waits
        // on input, and -o takes the output directory attached without a space.
        processRunner.runProcessCancellable(executablePath, listOf("x", "-y", "-o$destinationDirectory", archive.toString()))
        // Only archives whose extension is exactly exe reach the cleanup; tar.gz and tgz outputs
        // are left untouched.
        if (archive.extensionWithoutDot == "exe") {
            val pluginsDirectory = destinationDirectory / "\$PLUGINSDIR"
            val metadata = fileSystem.metadataOrNull(pluginsDirectory)
            // Deletion happens only when that entry exists and is a directory; a plain file of
            // that name stays.
            if (metadata?.isDirectory == true) {
                fileSystem.deleteRecursively(pluginsDirectory)
            }
        }
    }

}
