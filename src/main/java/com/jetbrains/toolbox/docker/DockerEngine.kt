/*
 * Puts the Docker engine behind an interface: lookups return record interfaces, while suspending
 * calls move tar streams or run processes inside a container.
 */
package com.jetbrains.toolbox.docker

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream

interface DockerEngine {
    fun listContainers(all: Boolean, filters: List<ContainerLsFilter>): List<ContainerLsRecord>

    fun inspectContainer(containerId: String): ContainerInspectRecord

    fun inspectImage(imageId: String): ImageInspectRecord

    suspend fun copyFromContainer(containerId: String, path: String): TarArchiveInputStream

    suspend fun copyToContainer(stream: TarArchiveInputStream, containerId: String, destinationPath: String)

    suspend fun startContainer(containerId: String)

    /**
     * By default no workDir is given, no extra environment is added and the tty is off; callers
     * read the outcome from the returned Process.
     */
    suspend fun exec(
        containerId: String,
        command: List<String>,
        workDir: String? = null,
        env: Map<String, String> = emptyMap(),
        tty: Boolean = false
    ): Process
}
