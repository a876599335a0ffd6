package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable
import okio.Path

/**
 * Tool's state.
 */
@Serializable
sealed interface State {
  /** Tool associated with this state. */
  val tool: EphemeralTool

  /**
   * Toolbox has no information about the underlying product.
   */
  @Serializable
  sealed interface UninitializedState : State

  /**
   * Models data about a product that should be installed by Toolbox.
   *
   * @param toolId id of the product
   * @param versionName version name of the product
   * @param buildNumber build number of the product
   * @param source installation source
   * @param installationDirectory installation directory path
   * @param isUnmanaged whether the installation is unmanaged
   * @param channelId channel of the installation
   */
  @Serializable
  data class PrepareInstallation(
    val toolId: ApplicationType,
    val versionName: String?,
    val buildNumber: BuildNumber,
    val source: InstallSource,
    @Serializable(with = OkioPathSerializer::class)
    val installationDirectory: Path?,
    val isUnmanaged: Boolean,
    val channelId: ChannelId
  ) : UninitializedState {
    /**
     * Computed on every read and not stored; only toolId and buildNumber are passed on, while the
     * two strings are left empty and the last two values null, so versionName, source,
     * installationDirectory and channelId never reach the tool.
     */
    override val tool: EphemeralTool
      get() = InstallingTool(
        toolId,
        "",
        "",
        buildNumber,
        null,
        null,
      )
  }

  /**
   * Both Terminal and uninitialized: a failed preparation ends the channel's state but still holds
   * no product information, so it keeps the tool it is given.
   */
  @Serializable
  data class PrepareInstallationFailed(override val tool: EphemeralTool, val reason: LocalizableString) : ChannelState.Terminal,
    UninitializedState

  object Factory
}
