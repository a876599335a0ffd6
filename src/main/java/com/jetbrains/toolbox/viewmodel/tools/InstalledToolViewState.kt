/*
 * Holds the immutable view state for one installed tool in a tool list: its identity, version,
 * update, skip and downgrade entries, description row content, run modes, child tools and
 * licensing flags. The nested types model description content, run-as choices, notices, what's-new
 * panels and update entries. UpdateItem.from builds an update entry from an available build, a
 * change status and an optional failed update. It turns a failure into a tooltip that is either
 * fixed text or a function of the current instant, so a retry countdown can be redrawn.
 * accessibleContent turns name, version, vendor and update presence into a screen-reader label.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.trll
import com.jetbrains.toolbox.i18n.trn
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.licensing.LicenseInfo
import com.jetbrains.toolbox.platform.image.ImageId
import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.tools.model.AvailableToolBuild
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewModel
import kotlin.comparisons.maxOf
import kotlin.time.Duration
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import okio.Path

data class InstalledToolViewState(
  val toolId: ApplicationType,
  val channelId: ChannelId,
  val name: String,
  val version: String,
  val build: BuildNumber,
  val vendor: String?,
  val icon: ImageId?,
  val canBeUpdated: Boolean,
  val canUpdateBeSkipped: Boolean,
  val updateItem: UpdateItem?,
  val skippedUpdateItem: UpdateItem?,
  val downgradeItem: UpdateItem?,
  val description: ToolDescriptionViewState,
  val isIdle: Boolean,
  val isInstalled: Boolean,
  val isEnabled: Boolean,
  val hasWhatsNew: Boolean,
  val hasSetupWizard: Boolean,
  val toolStatus: ToolStatus,
  val isRunning: Boolean,
  val isUnmanaged: Boolean,
  val runAsModes: RunAsModes,
  val runInSplitMode: Boolean?,
  val childTools: List<ChildTool>,
  val otherVersionsAreAvailable: Boolean,
  val isUninstallationAllowed: Boolean,
  val settingsAvailable: Boolean,
  val canRun: Boolean,
  val licenseInfo: LicenseInfo?,
  val needsEnterpriseConfiguration: Boolean,
  val isBeingConfiguredByEnterprise: Boolean
) {

  /**
   * The when takes the first matching branch in order: update with vendor, update without vendor,
   * vendor only, then plain name and version as untranslated text. For example, a null vendor with
   * a non-null updateItem gives "{{toolName}} {{version}}: update is available". The version
   * always goes through accessibleVersion before it is inserted.
   */
  val accessibleContent: LocalizableString
    get() {
      return when {
        updateItem != null && vendor != null ->
          trl("{{toolName}} {{version}} by {{vendorName}}: update is available",
            "toolName" to name, "vendorName" to vendor, "version" to version.accessibleVersion()
          )

        updateItem != null ->
          trl("{{toolName}} {{version}}: update is available",
            "toolName" to name, "version" to version.accessibleVersion()
          )

        vendor != null ->
          trl("{{toolName}} {{version}} by {{vendorName}}",
            "toolName" to name, "vendorName" to vendor, "version" to version.accessibleVersion()
          )

        else -> notr("$name ${version.accessibleVersion()}")
      }
    }

  data class ToolDescriptionViewState(
    val mode: ContentMode,
    val tooltipText: String,
    val version: String,
    val notice: Notice?,
    val whatsNew: WhatsNewInToolViewState?,
    val localCounterpartStatus: LocalCounterpartStatus
  ) {
    /**
     * Selects what the description row shows. ActiveStatus and DelayedActiveStatus carry the same
     * row state type, so only the variant tells them apart.
     */
    sealed class ContentMode {
      data object NoContent : ContentMode()
      data class PendingStatus(val status: String) : ContentMode()
      data class PendingUpdateTooltip(val text: String, val accessibilityText: String) : ContentMode()
      data class ActiveStatus(val state: ToolActiveStatusRowViewState) : ContentMode()
      data class DelayedActiveStatus(val state: ToolActiveStatusRowViewState) : ContentMode()
    }
  }

  /**
   * default is the mode a plain launch uses. fromMenu is the other mode offered from a menu, and
   * it is null for UserOnly, so no alternative exists there.
   */
  enum class RunAsModes(val default: RunAsMode, val fromMenu: RunAsMode? = null) {
    UserOnly(RunAsMode.RunAsUser),
    UserByDefault(RunAsMode.RunAsUser, RunAsMode.RunAsAdministrator),
    AdminByDefault(RunAsMode.RunAsAdministrator, RunAsMode.RunAsUser);
  }

  /**
   * isMissing is true only for Missing; NotNeeded and Installed both report false.
   */
  enum class LocalCounterpartStatus(val isMissing: Boolean) {
    NotNeeded(false),
    Missing(true),
    Installed(false),
  }

  /**
   * title is a StateFlow, so the row text can change while this state object stays equal. progress
   * may be null.
   */
  data class ToolActiveStatusRowViewState(
    val title: StateFlow<String>,
    val isCancellable: Boolean,
    val progress: ActionProgressViewModel?
  )

  data class Notice(val level: Level, val message: String, val tooltip: String) {
    enum class Level { Warning, Error }
  }

  data class WhatsNewInToolViewState(
    val toolId: ApplicationType,
    val toolName: String,
    val channelId: ChannelId,
    val version: String,
    val build: BuildNumber,
    val update: UpdateItem?
  )

  /**
   * childToolId is private but still takes part in the data class equals and hashCode. Two
   * children with the same visible fields but different ids therefore compare unequal.
   */
  data class ChildTool(
    private val childToolId: Any,
    val title: String,
    val icon: ImageId?,
    val isEnabled: Boolean,
    val executable: Path,
    val arguments: List<String>,
    val runAsMode: RunAsMode
  )

  data class UpdateItem(
    val displayName: String,
    val releaseDate: LocalDateTime?,
    val whatsNew: WhatsNew?,
    val distributionId: DistributionId,
    val status: ChangeOptions.Status,
    val failureReasonTooltip: FailureReasonTooltip?,
  ) {

    /**
     * True when the update can be applied right away ([status] is Ok or Postponed).
     */
    val isReadyToApply = status in listOf(ChangeOptions.Status.Ok, ChangeOptions.Status.Postponed)

    /**
     * The when has no else branch, so any new ChangeOptions.Status value needs a branch here
     * before this compiles. Ready statuses show displayName untranslated, and a non-writable
     * directory shows a fixed localized hint.
     */
    val buttonTooltip: LocalizableString
      get() = when (status) {
        ChangeOptions.Status.Ok, ChangeOptions.Status.Postponed -> notr(displayName)
        ChangeOptions.Status.DirectoryIsNotWritable -> trl("The installation path is not writable. Check the tool settings for details.")
      }

    companion object {
      /**
       * Static text is fixed. Dynamic text is rebuilt from the instant passed to each call, so the
       * caller must call getMessage again to refresh a countdown.
       */
      sealed interface FailureReasonTooltip {
        data class Static(val message: LocalizableString) : FailureReasonTooltip
        data class Dynamic(val getMessage: (Instant) -> LocalizableString) : FailureReasonTooltip
      }

      private fun minutesRemaining(
        shouldPostponeUntil: Instant,
        now: Instant
      ): Long {
        // The result is clamped at zero, so a deadline that has passed yields 0 rather than a
        // negative count. inWholeMinutes truncates, so 90 seconds remaining gives 1.
        return maxOf(shouldPostponeUntil - now, Duration.ZERO).inWholeMinutes
      }

      private fun failureReasonTooltip(failedUpdate: FailedUpdate): FailureReasonTooltip {
        // The destructuring is positional. It ignores the first component and relies on the second
        // being the postpone deadline and the third the reason.
        val (_, shouldPostponeUntil, failureReason) = failedUpdate

        @Suppress("ConvertWhenToIf")
        return when (failureReason) {
          is FailedUpdate.Reason.Cancelled -> FailureReasonTooltip.Static(trl("The autoupdate has been canceled."))
          is FailedUpdate.Reason.Failed -> {
            // With no deadline there is nothing to count down, so the explanation is wrapped once
            // as static text.
            if (shouldPostponeUntil == null) {
              FailureReasonTooltip.Static(trll(
                "Autoupdate failed. {{A short sentence explaining the reason}}.",
                "A short sentence explaining the reason" to failureReason.explanation
              ))
            } else {
              // The lambda captures the deadline and recomputes the minutes on every call. With 3
              // minutes left it fills countDownText from the plural form "Retrying in {{count}}
              // minutes" with count "3". trn picks the singular or plural form from the integer
              // count.
              FailureReasonTooltip.Dynamic { now: Instant ->
                val minutesRemaining = minutesRemaining(shouldPostponeUntil, now)

                trll("Autoupdate failed. {{shortReasonText}}. {{countDownText}}\u2026",
                  "shortReasonText" to failureReason.explanation,
                  "countDownText" to trn(
                    "Retrying in {{count}} minute",
                    "Retrying in {{count}} minutes",
                    minutesRemaining.toInt(),
                    "count" to minutesRemaining.toString()
                  )
                )
              }
            }
          }
        }
      }

      /**
       * distributionId combines tool id, version name and build number. failureReasonTooltip stays
       * null when failedUpdate is null.
       */
      fun from(toolBuild: AvailableToolBuild, status: ChangeOptions.Status, failedUpdate: FailedUpdate?): UpdateItem =
        UpdateItem(
          displayName = toolBuild.displayName,
          releaseDate = toolBuild.released,
          whatsNew = toolBuild.whatsNew,
          distributionId = DistributionId(toolBuild.toolId, toolBuild.versionName, toolBuild.buildNumber),
          status = status,
          failureReasonTooltip = failedUpdate?.let(::failureReasonTooltip),
        )

      /**
       * Returns null when the description offers no update. It passes a null failedUpdate, so
       * items built this way never carry a failure tooltip.
       */
      fun from(toolDescription: ToolDescription): UpdateItem? =
        toolDescription.changeOptions.update?.let { from(it, toolDescription.changeOptions.status, null) }
    }
  }
}
