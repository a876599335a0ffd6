/*
 * Gathers every log of one environment into an archive through the collector and returns its
 * location as a Path; each instance serves a single provider.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.api.remoteDev.logs.LogCollector
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

class LogCollectorImpl(
    private val devEnvironmentProviderId: DevEnvironmentProviderId,
    private val remoteDevLogCollector: RemoteDevLogArchiveCollector,
    private val scope: CoroutineScope
) : LogCollector {
    override suspend fun collect(environmentId: String): Path {
        // The environment id is combined with this instance's provider id, so callers pass only
        // the bare id.
        return remoteDevLogCollector.collectAllLogs(
            DevEnvironmentId(devEnvironmentProviderId, environmentId),
            null,
            false
        ).toNioPath()
    }
}
