/*
 * Contract for extractors that unpack an archive into a destination, declaring accepted
 * extensions.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.common.FileExtension
import okio.Path

interface NonStrippingExtractor {
    val supportedArchiveExtensions: Set<FileExtension>
    suspend fun extract(archive: Path, destination: Path)
}
