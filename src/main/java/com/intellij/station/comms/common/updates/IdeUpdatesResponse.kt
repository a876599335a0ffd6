/*
 * Describes the serializable replies about IDE update state: three states carry an UpdateInfo,
 * while failure and no-update replies carry nothing, and each SerialName labels its variant when
 * encoded polymorphically.
 */
package com.intellij.station.comms.common.updates

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface IdeUpdatesResponse {
  /**
   * The private updateInfo is still serialized, but other code cannot read it.
   */
  @Serializable
  @SerialName("updateInfo")
  data class UpdateAvailable(private val updateInfo: UpdateInfo) : IdeUpdatesResponse

  @Serializable
  @SerialName("updateDownloading")
  data class UpdateDownloading(private val updateInfo: UpdateInfo) : IdeUpdatesResponse

  @Serializable
  @SerialName("updateReadyToInstall")
  data class UpdateReadyToInstall(private val updateInfo: UpdateInfo) : IdeUpdatesResponse

  @Serializable
  @SerialName("updateFailed")
  object UpdateFailed : IdeUpdatesResponse

  @Serializable
  @SerialName("noUpdates")
  object NoUpdates : IdeUpdatesResponse
}
