/*
 * Extracts a self-unpacking package by running the archive itself with a self-extract command and
 * the destination path, leaving all unpacking to that program.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.interop.ProcessRunner
import okio.Path

class WindowsToolboxWpfExtractor(private val processRunner: ProcessRunner) : NonStrippingExtractor {
    override val supportedArchiveExtensions: Set<FileExtension>
        get() = setOf(FileExtension("toolbox_wpf"))

    override suspend fun extract(archive: Path, destinationDirectory: Path) {
        // The destination is made absolute so it does not depend on the working directory of the
        // launched process.
        processRunner.runProcessCancellable(archive, listOf("self-extract", destinationDirectory.toNioPath().toAbsolutePath().toString()))
    }
}
