package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.Serializable

/**
 * IntelliJ platform facts that belong to one build.
 */
@Serializable
data class IntelliJBuildProperties(
  val userVmOptions: List<@Serializable(with = FeedInterningStringSerializer::class) String> = emptyList(),
  val incompatibleVmOptions: Set<@Serializable(with = FeedInterningStringSerializer::class) String> = emptySet(),
  val defaultConfigDirectories: DefaultConfigDirectories? = null,
  val localizationPlugins: Map<@Serializable(with = FeedInterningStringSerializer::class) String, LocalizationPluginInfo> = emptyMap(),
)
