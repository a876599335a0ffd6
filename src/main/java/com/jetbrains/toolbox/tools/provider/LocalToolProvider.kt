/*
 * Exposes a stream of detection updates and suspending calls that start a full scan or a
 * single-path scan.
 */
package com.jetbrains.toolbox.tools.provider

import kotlinx.coroutines.flow.SharedFlow
import okio.Path

interface LocalToolProvider {
    val update: SharedFlow<DetectedToolUpdate>

    @Suppress("UnstableApiUsage")
    suspend fun initiateCompleteScan(skipIfAlreadyRunning: Boolean)

    @Suppress("UnstableApiUsage")
    suspend fun initiateToolScan(path: Path)
}
