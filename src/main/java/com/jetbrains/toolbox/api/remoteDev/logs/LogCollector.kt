package com.jetbrains.toolbox.api.remoteDev.logs

import java.nio.file.Path

/**
 * Collects the local and remote logs of an environment into an archive.
 */
interface LogCollector {
    suspend fun collect(environmentId: String): Path
}
