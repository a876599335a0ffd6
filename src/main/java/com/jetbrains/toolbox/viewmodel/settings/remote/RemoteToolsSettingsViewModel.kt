/*
 * Presents a remote environment's tool settings to the settings screen as one nullable view state,
 * and passes user actions on to the remote settings and disk-usage services. The state combines
 * three sources: settings, disk usage and the environment descriptor. Each source is started in
 * the environment scope with null as its first value, so the state stays null until all three have
 * arrived. Toggles, cleanups and navigation launch coroutines without waiting for them, while
 * install-location changes and validation block the calling thread until the service answers.
 * Options this view model does not handle are reported as null or false, and their setters throw.
 */
package com.jetbrains.toolbox.viewmodel.settings.remote

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.agentNetworkApi.settings.DiskUsageService
import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.DirectoryValidationErrorDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.DiskUsageDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.SettingsDto
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.createFromSuspending
import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.utils.toUIDevEnvironmentId
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import com.jetbrains.toolbox.viewmodel.settings.toLockableValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class RemoteToolsSettingsViewModel(
  private val devEnvironmentId: DevEnvironmentId,
  private val settingsService: SettingsService,
  private val diskUsageService: DiskUsageService,
  private val i18nState: StateFlow<I18n>,
  private val uiGlobalState: UIGlobalState,
  private val environmentDescriptorManager: EnvironmentDescriptorManager,
  private val envCoroutineScope: CoroutineScope,
  publishCoroutineScope: CoroutineScope,
) : SettingsViewModel.Tools {

  companion object {
    /**
     * Compared with the download cache size: a cache of 999_999 is reported as empty even though
     * it is not zero, while 1_000_000 is not.
     */
    private const val LOW_DISK_SPACE_THRESHOLD = 1_000_000L
  }

  /**
   * The settings and disk-usage flows are obtained inside a suspending call run in the environment
   * scope, then shared with stateIn in the publish scope. That stateIn call suspends until the
   * first value, and collection then continues in the publish scope.
   */
  override val state: StateFlow<SettingsViewState.Tools?> = combineStates(
    envCoroutineScope.createFromSuspending(null) { settingsService.settings().stateIn(publishCoroutineScope) },
    envCoroutineScope.createFromSuspending(null) { diskUsageService.diskUsage().stateIn(publishCoroutineScope) },
    envCoroutineScope.createFromSuspending(null) { environmentDescriptorManager.getEnvironmentDescriptor() },
  ) { settings: SettingsDto?, diskUsage: DiskUsageDto?, environmentDescriptor: EnvironmentDescriptor? ->
    if (settings == null || diskUsage == null || environmentDescriptor == null) {
      return@combineStates null
    }

    // The whole section is hidden only when both permissions are off. Otherwise each field is
    // gated on its own permission through takeIf. For example, allowUpdate false and
    // allowInstallation true leaves updateAllAutomatically and instantRollback null but keeps
    // installLocation.
    if (!environmentDescriptor.tools.allowUpdate && !environmentDescriptor.tools.allowInstallation) return@combineStates null

    SettingsViewState.Tools(
      updateAllAutomatically = settings.updateToolsAutomatically.toLockableValue().takeIf { environmentDescriptor.tools.allowUpdate },
      createStartMenuShortcuts = null,
      createFileAssociations = null,
      generateShellScripts = null,
      instantRollback = settings.instantRollback.takeIf { environmentDescriptor.tools.allowUpdate },
      diskUsage = SettingsViewState.DiskUsage(
        cleaningDownloadCache = diskUsage.cleaningDownloadCache,
        removingPreviousVersions = diskUsage.removingPreviousVersions,
        hasLeftovers = diskUsage.hasLeftovers,
        leftoversSize = FileSize(diskUsage.leftoversSize),
        downloadCacheSize = FileSize(diskUsage.downloadCacheSize),
        isDownloadCacheEmpty = diskUsage.downloadCacheSize < LOW_DISK_SPACE_THRESHOLD,
        backupsSize = FileSize(diskUsage.backupsSize),
      ),
      installLocation = SettingsViewState.Location(
        value = settings.installLocation,
        defaultValue = settings.defaultInstallLocation,
      ).takeIf { environmentDescriptor.tools.allowInstallation },
      filePickerAvailable = false,
      shellLaunchersLocation = null,
      hasFrontendTools = false,
    )
  }

  override fun onUpdateAllAutomaticallyChange(value: Boolean) {
    // Runs without waiting, so the caller is not told whether the change succeeded; the new value
    // reaches the UI only through the settings flow.
    launchInEnvScope {
      settingsService.setUpdateAllAutomatically(value)
    }
  }

  override fun onInstantRollbackChange(value: Boolean) {
    launchInEnvScope {
      settingsService.setInstantRollback(value)
    }
  }

  /**
   * Blocks the calling thread until the service returns, and passes its string result back
   * unchanged.
   */
  override fun onInstallLocationChange(value: String): String =
    runBlocking { settingsService.setInstallLocation(value) }

  /**
   * A null result from the service means the location is valid. Each of the three error DTOs is
   * mapped to the matching shell-launcher error, whose message is localized with the current I18n
   * value. The when has no else branch, so adding a new DTO case requires a new branch here.
   */
  override fun validateInstallLocation(value: String): String? = runBlocking {
    settingsService.validateInstallLocation(value)?.let {
      val error: ShellLaunchersDirectoryValidationResults.Error = when (it) {
        DirectoryValidationErrorDto.NotDirectory ->
          ShellLaunchersDirectoryValidationResults.NotDirectory
        DirectoryValidationErrorDto.NotExists ->
          ShellLaunchersDirectoryValidationResults.NotExists
        DirectoryValidationErrorDto.NotWritable ->
          ShellLaunchersDirectoryValidationResults.NotWritable
      }
      error.message.localize(i18nState.value)
    }
  }

  /**
   * Throws IllegalStateException. The state reports shellLaunchersLocation as null, so this
   * control has no value to edit here.
   */
  override fun validateShellScriptsLocation(value: String): Nothing =
    methodIsNotSupported()

  override fun onShellLaunchersLocationChange(value: String): Nothing =
    methodIsNotSupported()

  override fun navigateToLeftoverIDEDirectories() {
    launchInEnvScope {
      // The environment id is converted to its UI form before the event is sent to the global UI
      // state.
      uiGlobalState.processEvent(UIEvent.OpenLeftoversIDEDirectories(devEnvironmentId.toUIDevEnvironmentId()))
    }
  }

  /**
   * Does nothing; the state sets hasFrontendTools to false.
   */
  override fun navigateToFrontendToolsCleanup() {
  }

  override fun cleanBackups() {
    launchInEnvScope {
      diskUsageService.cleanBackups()
    }
  }

  override fun cleanDownloadCache() {
    launchInEnvScope {
      diskUsageService.cleanDownloadCache()
    }
  }

  /**
   * These three setters throw because the matching state fields are always null here.
   */
  override fun onCreateStartMenuShortcutsChange(value: Boolean): Nothing =
    methodIsNotSupported()

  override fun onCreateFileAssociationChange(value: Boolean): Nothing =
    methodIsNotSupported()

  override fun onGenerateShellScriptsChange(value: Boolean): Nothing =
    methodIsNotSupported()

  /**
   * Section expansion is not recorded here.
   */
  override fun onSectionExpand(eventGenerator: FusEnums.UIGenerator) {
  }

  private fun launchInEnvScope(block: suspend CoroutineScope.() -> Unit) {
    // Exceptions go to the environment scope, not to the caller.
    envCoroutineScope.launch(block = block)
  }

  private fun methodIsNotSupported(): Nothing = error("method is not supported")
}
