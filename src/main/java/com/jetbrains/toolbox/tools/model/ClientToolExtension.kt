package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okio.Path

/**
 * Extension marking a tool as a JetBrains client.
 *
 * @param clientLaunchCommand A path to an executable which launches a given client.
 */
@Serializable
@SerialName("jbclient")
data class ClientToolExtension(
  @Serializable(with = OkioPathSerializer::class) val clientLaunchCommand: Path? = null
): ToolExtension {
  object Factory
}

/**
 * First ClientToolExtension in the extension list, or null when none; later duplicates are
 * ignored.
 */
val EphemeralTool.clientExtension: ClientToolExtension?
  get() = this.extensions.asSequence().filterIsInstance<ClientToolExtension>().firstOrNull()
