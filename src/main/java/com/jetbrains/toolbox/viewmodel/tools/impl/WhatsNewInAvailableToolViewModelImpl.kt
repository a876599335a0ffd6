/*
 * Backs the "what's new" view for one available tool build and drives its install and cancel
 * actions. create looks up the available build and any matching installed tool from
 * ToolStateManager, then combines them with the translation flow through createState into the
 * exposed state. install walks through an installation dialog, then license acceptance, before
 * asking the manager to install. Non-fatal environment errors become a snackbar. Every action runs
 * as a coroutine launched on the injected scope.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.isFatal
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.AvailableToolBuild
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState
import com.jetbrains.toolbox.viewmodel.displayNameStateFlow
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.ToolInstallFooterViewState
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * The constructor is private, so instances come only from create, which builds the combined state
 * before construction.
 */
class WhatsNewInAvailableToolViewModelImpl private constructor(
  private val distributionId: DistributionId,
  override val state: StateFlow<WhatsNewInAvailableToolUiState?>,
  private val availableToolBuild: StateFlow<AvailableToolBuild?>,
  private val toolStateManager: ToolStateManager,
  private val uiLicenseAgreementManager: UILicenseAgreementManager,
  private val snackbarManager: SnackbarManager,
  private val toolInstallationDialog: ToolInstallationDialog,
  private val i18n: StateFlow<I18n>,
  private val scope: CoroutineScope,
) : WhatsNewInAvailableToolViewModel {

  companion object {
    suspend fun create(
      distributionId: DistributionId,
      toolStateManager: ToolStateManager,
      uiLicenseAgreementManager: UILicenseAgreementManager,
      snackbarManager: SnackbarManager,
      toolInstallationDialog: ToolInstallationDialog,
      i18nState: StateFlow<I18n>,
      scope: CoroutineScope,
    ): WhatsNewInAvailableToolViewModelImpl {
      val availableTool = toolStateManager.getAvailableToolBuild(distributionId.toolId,
                                                                 distributionId.versionName,
                                                                 distributionId.buildNumber)
      val installedTool = toolStateManager.getInstalledTool(distributionId.toolId,
                                                            distributionId.versionName,
                                                            distributionId.buildNumber)

      // The raw i18nState flow is passed alongside the current I18n value so that progress view
      // models can be built from the flow itself.
      val state = combineStates(availableTool, installedTool, i18nState) { availableToolBuild, installedTool, i18n ->
        WhatsNewInAvailableToolViewModelImpl.createState(distributionId, i18nState, availableToolBuild, installedTool, i18n)
      }

      return WhatsNewInAvailableToolViewModelImpl(distributionId, state, availableTool, toolStateManager, uiLicenseAgreementManager,
                                                  snackbarManager, toolInstallationDialog, i18nState, scope)
    }

    private fun createState(distributionId: DistributionId,
                            i18nState: StateFlow<I18n>,
                            availableTool: AvailableToolBuild?,
                            installedTool: Pair<ChannelId, ToolDescription>?,
                            i18n: I18n): WhatsNewInAvailableToolUiState? {
      // A missing build makes the whole UI state null, and a warning is logged on every
      // recomputation while it stays missing.
      if (availableTool == null) {
        Logger.warn("Couldn't find available distribution($distributionId)")
        return null
      }
      // With no installed match, channelId and toolState are null and isInstalled is false. The
      // footer then shows Install with no progress state.
      val channelId = installedTool?.component1()
      val toolState = installedTool?.component2()?.state
      val isInstalled = toolState?.isInstalled ?: false

      // The footer exists only while the tool is not installed. An Updating state adds a progress
      // view model built from its progressState. Any other non-null state gets an
      // InstallProgressViewState whose progress part is null.
      return WhatsNewInAvailableToolUiState(
        availableTool.displayName,
        distributionId,
        channelId,
        availableTool.whatsNew,
        if (!isInstalled) ToolInstallFooterViewState(
          i18n.tr("Install"),
          distributionId,
          channelId,
          if (toolState == null) null
          else InstallProgressViewState(
            toolState.displayNameStateFlow(i18n),
            (toolState as? ToolDescription.Companion.State.Updating)?.progressState?.let {
              ActionProgressViewModelImpl(it, i18nState)
            }
          )
        )
        else null,
      )
    }
  }

  override fun install() {
    // The build is read before launching. A null value at click time makes the coroutine do
    // nothing.
    val availableTool = availableToolBuild.value
    scope.launch {
      try {
        if (availableTool != null) {
          // The dialog is given the canInstall result for this exact build. Installation proceeds
          // only if the dialog returns true and the license is then accepted.
          if (toolInstallationDialog.showDialog(
              toolStateManager.canInstall(distributionId.toolId, distributionId.versionName, distributionId.buildNumber))
          ) {
            if (uiLicenseAgreementManager.acceptLicenseAgreement(availableTool.toolName, availableTool.licenseAgreement)) {
              toolStateManager.install(distributionId.toolId, distributionId.versionName, distributionId.buildNumber, false)
            }
          }
        }
      }
      catch (e: Throwable) {
        // Non-fatal environment errors are reported to the user; anything else propagates
        if (e !is EnvironmentError || e.isFatal()) throw e
        // Reporting launches a separate coroutine, so this catch block returns without waiting for
        // the snackbar.
        notifyError(e)
      }
    }
  }

  /**
   * The channel id comes from the UI state's footer, which is null when nothing is installed.
   */
  override fun cancelInstallation(channelId: ChannelId) {
    scope.launch {
      toolStateManager.cancelInstallOrUpdate(channelId)
    }
  }

  /**
   * The message is localized with the I18n value current when the snackbar coroutine runs.
   */
  private fun notifyError(error: EnvironmentError) {
    scope.launch {
      snackbarManager.showSnackbar(snackbarManager.inAppNotification(error.localized.localize(i18n.value)))
    }
  }
}
