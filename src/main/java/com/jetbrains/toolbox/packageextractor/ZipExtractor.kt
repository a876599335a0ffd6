/*
 * Unpacks zip archives by handing them to the shared extractZip helper. The helper runs on the IO
 * dispatcher, so the blocking work stays off the caller's dispatcher.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.interop.extractZip
import com.jetbrains.toolbox.shell.ShellEnvironment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path

/**
 * Unpacks zip archives with the system's unzip (7-Zip on Windows).
 */
class ZipExtractor(private val shellEnvironment: ShellEnvironment, private val fileSystem: FileSystem) : NonStrippingExtractor {
    /**
     * Only archives with the zip extension are offered to this extractor.
     */
    override val supportedArchiveExtensions: Set<FileExtension> = setOf(FileExtension("zip"))

    /**
     * withContext moves the extraction onto Dispatchers.IO, and the function returns whatever
     * extractZip returns.
     */
    override suspend fun extract(archive: Path, destination: Path) = withContext(Dispatchers.IO) {
        extractZip(shellEnvironment, fileSystem, archive, destination)
    }
}
