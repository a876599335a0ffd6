/*
 * Defines the sealed set of events that track a tool channel through detection, requests,
 * download, verification, patching, unpacking, install, uninstall and failure. Queueable marks a
 * subset of events, and any type implementing Request or MultiQueueable is Queueable too. Because
 * every level is sealed, a `when` over these types can be checked for exhaustiveness.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.tools.UninstallResult
import okio.Path

sealed interface ChannelEvent {

  data object Detected : ChannelEvent

  /**
   * Any type implementing Request also counts as Queueable through this supertype.
   */
  sealed interface Request : Queueable {
    data class Install(
      val channel: Channel,
      val tool: EphemeralTool,
      val changeOptions: ChangeOptions,
      val build: ToolBuild,
    ) : ChannelEvent

    data class Update(val autoUpdate: Boolean) : Request
    data object UpdateToSkipped : Request
    data class UpdateTo(val toolBuild: ToolBuild) : Request

    data object Downgrade : Request

    data object Cancel : Request
    data object ResetSettings : Request
    data object Uninstall : Request
  }

  sealed interface Queueable : ChannelEvent

  data object Refresh : Queueable

  data class ConfigurationRequired(val configurator: ToolReconfigurator) : Queueable
  data class ConfigurationOnClosedToolRequired(val terminator: ToolTerminator, val configurator: ToolReconfigurator) : Queueable

  sealed interface MultiQueueable : Queueable
  /**
   * Equality and hashing come from the data class and cover the tool instance, even though the
   * string form hides it.
   */
  data class ToolInstanceChanged(val toolInstance: ToolInstance) : ChannelEvent {
    /**
     * Prints only the class name, leaving the tool instance out of the string form.
     */
    override fun toString(): String = "${this::class.simpleName}()"
  }

  /**
   * Holds a function from the current instance to a new one, not the new instance itself.
   * Data-class equality compares that function by reference, so two separately created lambdas
   * never compare equal.
   */
  data class ToolInstanceChangeRequired(val update: (ToolInstance) -> ToolInstance) : MultiQueueable

  data object Recovery : ChannelEvent

  /**
   * The stage is nullable, so this event can be created without naming any Stage.
   */
  data class ResumeInstallation(
    val channel: Channel,
    val unpackedDirectory: Path,
    val build: ToolBuild,
    val stage: Stage?,
  ) : ChannelEvent {

    enum class Stage {
      BackupFinished,
      MoveFinished
    }
  }

  data object DirectoryMissing : ChannelEvent

  data class Refreshed(val toolInstance: ToolInstance, val changeOptions: ChangeOptions) : ChannelEvent {
    override fun toString(): String {
      // Shows only changeOptions; the tool instance is left out of the string.
      return "${this::class.simpleName}(changeOptions=$changeOptions)"
    }
  }

  data class Downloaded(
    val files: List<Path>
  ) : ChannelEvent {
    /**
     * Wraps a single path as a one-element list, so `Downloaded(p).files` equals `listOf(p)`.
     */
    constructor(file: Path) : this(listOf(file))
  }

  data class Copied(val channel: Channel, val tool: InstalledTool) : ChannelEvent
  data class Preinstalled(val channel: Channel, val tool: InstalledTool, val changeOptions: ChangeOptions) : ChannelEvent

  data class Installed(val toolInstance: ToolInstance) : ChannelEvent {
    override fun toString(): String = "${this::class.simpleName}()"
  }

  data class Completed(val channel: Channel, val tool: InstalledTool) : ChannelEvent {
    override fun toString(): String = "${this::class.simpleName}()"
  }

  data class Failed(val error: LocalizableString = notr("")) : ChannelEvent
  data class InstallFailed(val reason: FailedUpdate.Reason.Failed) : ChannelEvent
  data class UninstallFailed(val reason: UninstallResult) : ChannelEvent

  data object VerificationSuccessful : ChannelEvent
  data object VerificationFailed : ChannelEvent

  data class PatchingSuccessful(val directory: Path) : ChannelEvent
  data object PatchingFailed : ChannelEvent

  data class Unpacked(val directory: Path) : ChannelEvent
  data object Uninstalled : ChannelEvent

  data class UpdatePostponed(val failedUpdate: FailedUpdate) : ChannelEvent

  data object WaitForUserAction : ChannelEvent
}
