/*
 * Publishes a remote environment's advanced settings as a view state and sends user edits back
 * through the settings service. The state combines two values loaded by suspending calls in the
 * environment scope: the service's settings stream and the environment descriptor. buildState
 * turns the pair into an Advanced view state. The patches, logging level and HTTP verbosity
 * handlers launch service writes without waiting for them; the other handlers either throw or do
 * nothing.
 */
package com.jetbrains.toolbox.viewmodel.settings.remote

import com.jetbrains.toolbox.agent.network.mappers.toDto
import com.jetbrains.toolbox.agent.network.mappers.toLoggingLevel
import com.jetbrains.toolbox.agent.network.mappers.toVerbosity
import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.SettingsDto
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.createFromSuspending
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.openssh.SshExecutable
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.tinylog.Level

class RemoteAdvancedSettingsViewModel(
  private val settingsService: SettingsService,
  private val environmentDescriptorManager: EnvironmentDescriptorManager,
  private val envCoroutineScope: CoroutineScope,
  publishCoroutineScope: CoroutineScope,
) : SettingsViewModel.Advanced {
  /**
   * buildState returns null while either input is null, so the state stays null until both the
   * settings and the descriptor are known.
   */
  override val state: StateFlow<SettingsViewState.Advanced?> =
    combineStates(
      envCoroutineScope.createFromSuspending(null) {
        // The suspending stateIn waits for the first emitted settings, then keeps the stream live
        // in the publish scope rather than the environment scope.
        settingsService.settings().stateIn(publishCoroutineScope)
      },
      envCoroutineScope.createFromSuspending(null) {
        environmentDescriptorManager.getEnvironmentDescriptor()
      }
    ) { settings, environmentDescriptor ->
      buildState(settings, environmentDescriptor)
    }

  override fun onAllowPatchesChange(value: Boolean) {
    // The write is launched and not awaited, so a failure surfaces in the environment scope, not
    // to the caller.
    launchInEnvScope {
      settingsService.setAllowPatches(value)
    }
  }

  override fun onLoggingLevelChange(value: Level) {
    launchInEnvScope {
      settingsService.setLoggingLevel(value.toDto())
    }
  }

  override fun onHttpLoggingVerbosityChange(value: HttpLoggingVerbosity) {
    launchInEnvScope {
      settingsService.setHttpLoggingVerbosity(value.toDto())
    }
  }

  override fun loadAdditionalHeaderOnce() {
    // error() throws IllegalStateException, so any caller of these unsupported handlers must not
    // invoke them for a remote environment.
    methodIsNotSupported()
  }

  override fun onSshExecutableChange(value: SshExecutable?) {
    ///no-op
  }

  /**
   * Always reports false, whatever path is given.
   */
  override fun onCustomSshExecutablePathChange(value: String): Boolean = false

  override fun onGraphicsApiChange(value: GraphicsApi) {
    methodIsNotSupported()
  }

  private fun launchInEnvScope(block: suspend CoroutineScope.() -> Unit) {
    envCoroutineScope.launch(block = block)
  }

  /**
   * Returning Nothing lets this serve as the whole body of any handler.
   */
  private fun methodIsNotSupported(): Nothing = error("method is not supported")

  // Patches can only be toggled when the environment allows updates
  private fun buildState(
    settings: SettingsDto?,
    environmentDescriptor: EnvironmentDescriptor?,
  ): SettingsViewState.Advanced? =
    settings?.takeIf { environmentDescriptor != null }?.let {

      // The takeIf above has already ensured the descriptor is non-null, which the !! relies on; a
      // missing logging level falls back to INFO.
      SettingsViewState.Advanced(
        showInstalledBuild = null,
        allowPatches = environmentDescriptor!!.tools.allowUpdate.takeIf { it }?.let {settings.allowPatches },
        submitExceptionsAutomatically = null,
        additionalHeaderName = null,
        additionalHeaderValue = null,
        loggingLevel = settings.loggingLevel?.toLoggingLevel() ?: Level.INFO,
        availableLoggingLevels = SettingsViewModel.Advanced.availableLoggingLevels,
        graphicsApi = null,
        httpLoggingVerbosity = settings.httpLoggingVerbosity.toVerbosity(),
        availableHttpLoggingVerbosity = SettingsViewModel.Advanced.availableHttpLoggingVerbosity,
        userSelectedSshExecutable = null,
        sshExecutableLocations = null,
      )
    }

  override fun onShowInstalledBuildChange(value: Boolean) {
    methodIsNotSupported()
  }

  override fun onAdditionalHeaderNameChange(value: String) {
    methodIsNotSupported()
  }

  override fun onAdditionalHeaderValueChange(value: String) {
    methodIsNotSupported()
  }

  override fun onSubmitExceptionsAutomaticallyChange(value: Boolean) {
    methodIsNotSupported()
  }

  /**
   * Expanding the section sends nothing.
   */
  override fun onSectionExpand(eventGenerator: FusEnums.UIGenerator) {
    //no-op
  }
}
