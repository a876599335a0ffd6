/*
 * Models a launch command as an executable, its arguments, optional IntelliJ options under the
 * serialized key "intellij", and extra environment variables.
 */
@file:UseSerializers(FeedInterningStringSerializer::class)

package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers

/**
 * Every field has a default, so input missing any key still decodes.
 */
@Serializable
data class Command(
  val executable: String = "",
  val arguments: List<String> = emptyList(),
  @SerialName("intellij") val intellijOptions: IntelliJOptions? = null,
  val additionalEnvironmentVariables: Map<String, String> = emptyMap(),
)
