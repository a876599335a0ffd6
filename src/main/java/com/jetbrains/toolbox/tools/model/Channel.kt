/*
 * Holds one channel's settings as an immutable, JSON-serializable record: its install directory,
 * update filter and launch options, plus backup, history and extension data.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames
import okio.Path

/**
 * Only updateFilter and installationDirectory lack defaults, so JSON must supply them. Decoding
 * also accepts the key "installationFolder" for installationDirectory. Both Path fields go through
 * OkioPathSerializer.
 */
@Serializable
data class Channel(
    val customName: String? = null,
    val updateFilter: UpdateFilter,
    @Serializable(with = OkioPathSerializer::class)
    @JsonNames("installationFolder")
    val installationDirectory: Path,
    val autoUpdate: Boolean = false,
    val backupOptions: ChannelBackupOptions = ChannelBackupOptions(),
    val runAsAdministrator: Boolean = false,
    val launchArguments: List<String> = listOf(),
    val qualityFilterDetected: Boolean = false,
    val history: ChannelHistory = ChannelHistory(),
    val extensions: List<ChannelExtension> = listOf(),
    @Serializable(with = OkioPathSerializer::class)
    val launchCommandOverride: Path? = null
) {
    /**
     * An empty nested object with no members or state.
     */
    object Factory
}
