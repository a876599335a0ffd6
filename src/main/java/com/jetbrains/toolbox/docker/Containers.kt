/*
 * Finds a container's home directory by running echo through /bin/sh -c, so the container's shell
 * expands $HOME.
 */
package com.jetbrains.toolbox.docker

import com.jetbrains.toolbox.docker.io.lastLineInOutput

private fun sh(command: String) = listOf("/bin/sh", "-c", command)

suspend fun DockerEngine.homeDirectory(containerId: String) = exec(containerId, sh("echo \$HOME")).lastLineInOutput()
