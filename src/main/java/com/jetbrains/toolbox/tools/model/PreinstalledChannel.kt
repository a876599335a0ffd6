/*
 * Serializable record of an installation directory, nullable IntelliJ platform data, and an
 * optional launch command with arguments; both okio paths go through OkioPathSerializer, and
 * omitted launch fields default to null and empty.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
data class PreinstalledChannel(

    @Serializable(with = OkioPathSerializer::class)
    val installationDirectory: Path,
    val intellijPlatform: PreinstalledIntelliJPlatformData?,
    @Serializable(with = OkioPathSerializer::class)
    val launchCommand: Path? = null,
    val launchArguments: List<String> = emptyList()
)
