/*
 * Holds the IntelliJ-specific part of a v1 feed entry, with snake_case JSON keys. Any key other
 * than product_code may be absent and then takes the empty or null default shown. During the
 * v1-to-v2 conversion, the first entry's block of a tool becomes its tool properties, and every
 * entry's block becomes the properties of that entry's build.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The "intellij_platform" block of a v1 feed entry. Only the product code is required.
 */
@Serializable
data class IntelliJPlatformData(
  @SerialName("product_code") val productCode: IntelliJProductCode,
  @SerialName("shell_script_name") @Serializable(with = FeedInterningStringSerializer::class) val shellScriptName: String? = null,
  @SerialName("directory_patterns") val directoryPatterns: List<@Serializable(with = FeedInterningStringSerializer::class) String> = emptyList(),
  val config: List<Config> = emptyList(),
  val flavors: List<Flavor> = emptyList(),
  @SerialName("default_vmoptions") val userVmOptions: List<@Serializable(with = FeedInterningStringSerializer::class) String> = emptyList(),
  @SerialName("incompatible_vmoptions") val incompatibleVmoptions: List<@Serializable(with = FeedInterningStringSerializer::class) String> = emptyList(),
  @SerialName("default_config_directories") val defaultConfigDirectories: DefaultConfigDirectories? = null,
  @SerialName("localization_plugins") val localizationPlugins: Map<@Serializable(with = FeedInterningStringSerializer::class) String, LocalizationPluginInfo> = emptyMap(),
) {
  /**
   * Each element of "config" falls back to its own defaults, so an empty object gives
   * recentProjects.xml as the file name and showSingleProject true.
   */
  @Serializable
  data class Config(
    @SerialName("recent_projects_filename") @Serializable(with = FeedInterningStringSerializer::class) val recentProjectsFilename: String = "recentProjects.xml",
    @SerialName("show_single_project") val showSingleProject: Boolean = true,
  )
}
