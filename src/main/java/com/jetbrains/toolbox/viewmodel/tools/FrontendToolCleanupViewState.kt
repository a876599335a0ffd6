/*
 * Holds the frontend tools offered for cleanup; each is keyed by channel and version and carries a
 * display name, total size and a last-use time that may be null.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.tools.model.ChannelId

import kotlinx.datetime.Instant

data class FrontendToolCleanupViewState(val tools: List<FrontendTool>) {

    data class FrontendTool(
        val channelId: ChannelId,
        val version: BuildNumber,
        val nameWithVersion: String,
        val totalSize: FileSize,
        val lastUsedAt: Instant?,
    )
}
