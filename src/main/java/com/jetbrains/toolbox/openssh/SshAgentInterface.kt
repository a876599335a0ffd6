/*
 * Checks whether a key file is in an SSH agent and adds it.
 */
package com.jetbrains.toolbox.openssh

import okio.Path

interface SshAgentInterface {
    suspend fun isInAgent(path: Path): Boolean
    suspend fun addToAgent(context: SshAddContext, path: Path): SshAddResult
}
