/*
 * A kotlinx.serialization data model of one environment, keyed by provider and environment ids,
 * listing its projects and the launch methods available for them.
 */
package com.jetbrains.toolbox.gateway.project.model

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.platform.image.ImageId
import com.jetbrains.toolbox.tools.image.PersistentImageIdSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class CachedEnvironmentDto(
  val providerId: String,
  val environmentId: String,
  val projects: List<Project>,
  val launchMethods: List<LaunchMethod>
) {

  /**
   * Sealed and serializable, so the two subclasses below are encoded polymorphically with a type
   * discriminator. The installed variant adds a channel and an optional icon that the available
   * variant lacks.
   */
  @Serializable
  sealed interface LaunchMethod {
    object Factory
  }

  @Serializable
  data class InstalledToolLaunchMethod(
    val launchMethodId: String,
    val channelId: RemoteChannelId,
    val toolId: ApplicationType,
    val name: String,
    @Serializable(PersistentImageIdSerializer::class)
    val icon: ImageId?
  ) : LaunchMethod

  @Serializable
  data class AvailableToolLaunchMethod(
    val launchMethodId: String,
    val toolId: ApplicationType,
    val name: String
  ) : LaunchMethod

  /**
   * Icons are nullable and go through PersistentImageIdSerializer. Because deleted defaults to
   * false, stored data without that field still decodes.
   */
  @Serializable
  data class Project(
    val id: String,
    val name: String,
    val location: String,
    val paths: List<String>,
    @Serializable(PersistentImageIdSerializer::class)
    val lightIcon: ImageId?,
    @Serializable(PersistentImageIdSerializer::class)
    val darkIcon: ImageId?,
    val lastModified: Instant,
    val launchMethods: List<Int>,
    val deleted: Boolean = false
  ) {
    object Factory
  }

  object Factory

  companion object
}
