/*
 * Holds a serializable backup record pairing a directory path with its build number and creation
 * instant.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import okio.Path

/**
 * The okio Path field is serialized through OkioPathSerializer.
 */
@Serializable
data class ChannelBackupEntry(
    @Serializable(with = OkioPathSerializer::class)
    val directory: Path,
    val buildNumber: BuildNumber,
    val createdAt: Instant
)
