/*
 * Serializable managed-tool source stored under the serial name "available-tool", holding the last
 * interaction time, tool id, major version string and an optional source file path written with
 * OkioPathSerializer.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
@SerialName("available-tool")
data class AvailableToolProjectSource(
  override val lastInteraction: Instant,
  override val toolId: ApplicationType,
  @Serializable(with = OkioPathSerializer::class)
  override val sourceFile: Path?,
  val majorVersion: String,
) : ManagedToolProjectSource
