package com.jetbrains.toolbox.gateway.log

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.gateway.DevEnvironmentId

import okio.Path
import okio.Path.Companion.toPath

/**
 * Returns a fixed path without collecting anything or checking that the file exists.
 */
class DummyRemoteDevLogArchiveCollector : RemoteDevLogArchiveCollector {
    override suspend fun collectAllLogs(environmentId: DevEnvironmentId, remoteChannelId: ChannelId?, showFile: Boolean): Path =
        "/tmp/dummy-logs.zip".toPath()
}
