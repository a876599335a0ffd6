/*
 * Contract for gathering an environment's logs into one archive and returning its path; showFile
 * defaults to true.
 */
package com.jetbrains.toolbox.gateway.log

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.gateway.DevEnvironmentId

import okio.Path

interface RemoteDevLogArchiveCollector {
    suspend fun collectAllLogs(environmentId: DevEnvironmentId, remoteChannelId: ChannelId?, showFile: Boolean = true): Path
}
