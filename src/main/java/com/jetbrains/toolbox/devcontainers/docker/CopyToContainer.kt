/*
 * Streams local files into a Docker container through DockerEngine.copyToContainer, which takes a
 * tar stream. One function wraps a single regular file as a tar entry under a chosen name and
 * returns its in-container path. The other decompresses a gzip tar on the fly and passes its
 * entries through unchanged.
 */
package com.jetbrains.toolbox.devcontainers.docker

import com.jetbrains.toolbox.docker.DockerEngine
import com.jetbrains.toolbox.docker.io.asTarArchiveInputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.tinylog.kotlin.Logger

public suspend fun Path.copyRegularFileToContainer(
    dockerEngine: DockerEngine,
    containerId: String,
    targetDir: String,
    targetName: String,
    coroutineScope: CoroutineScope,
): String {
    Logger.info { "Copying $this to Docker container $containerId to $targetDir" }

    asTarArchiveInputStream(coroutineScope, targetName, true).use { tarInputStream ->
        dockerEngine.copyToContainer(tarInputStream, containerId, targetDir)
    }

    // Joined by plain string concatenation, e.g. "/tmp" and "run.sh" give "/tmp/run.sh".
    return "$targetDir/$targetName"
}

public suspend fun Path.extractTarArchiveToContainer(
    dockerEngine: DockerEngine,
    containerId: String,
    targetPath: String,
) {
    Logger.info { "Extracting $this to Docker container $containerId to $targetPath" }

    // The file must be gzip-compressed, or GzipCompressorInputStream fails on its header; the
    // nested use blocks close the streams innermost first.
    Files.newInputStream(this).buffered().use { fileInputStream ->
        GzipCompressorInputStream(fileInputStream).use { gzipInputStream ->
            TarArchiveInputStream(gzipInputStream).use { tarInputStream ->
                dockerEngine.copyToContainer(tarInputStream, containerId, targetPath)
            }
        }
    }
}
