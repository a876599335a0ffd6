/*
 * Holds the machine's current enterprise config in a state flow, seeded at construction from the
 * admin file or, if that is absent, from the user file. watchConfigFilesForChanges must be called
 * before edits to either file on disk are picked up. acceptConfigFromLink and leaveOrganization
 * change only the user-level config and persisted user file. They do nothing while an admin-level
 * config is in effect.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class EnterpriseConfigManagerImpl(
  private val enterpriseMachineConfigStorage: EnterpriseMachineConfigStorage,
  private val coroutineScope: CoroutineScope,
) : EnterpriseConfigManager {

  /**
   * Provides subscription to the config changes.
   * The admin config takes precedence over the user config.
   */
  private val _config = MutableStateFlow(
    tryReadAdminConfig()?.let {
      // The admin read runs first and the user file is read only when it yields null, so an admin
      // file hides any user file.
      EnterpriseConfig(it, isAdminLevel = true, enterpriseMachineConfigStorage.adminConfigPath)
    } ?: tryReadUserConfig()?.let {
      EnterpriseConfig(it, isAdminLevel = false, enterpriseMachineConfigStorage.userConfigPath)
    }
  )

  override val config = _config.asStateFlow()

  private fun tryReadAdminConfig() = enterpriseMachineConfigStorage
    .readAdminConfig()
    ?.also {
      Logger.info("Enabling the admin enterprise config at ${enterpriseMachineConfigStorage.adminConfigPath}")
    }

  private fun tryReadUserConfig() = enterpriseMachineConfigStorage
    .readUserConfig()
    ?.also {
      Logger.info("Enabling the user enterprise config at ${enterpriseMachineConfigStorage.userConfigPath}")
    }

  override fun watchConfigFilesForChanges(filewatcher: FileSystemWatcher) {
    val userConfigPath = enterpriseMachineConfigStorage.userConfigPath
    val adminConfigPath = enterpriseMachineConfigStorage.adminConfigPath
    filewatcher.watch(userConfigPath, adminConfigPath)

    // collectLatest cancels the handling of an earlier event when a newer one arrives, so only the
    // latest read of the files ends up in the flow.
    val configFileWatcherBlock: suspend CoroutineScope.() -> Unit = {
      filewatcher.events
        .filter { it.file == adminConfigPath || it.file == userConfigPath }
        .collectLatest { event ->
          val oldConfig = _config.value
          if (event.file == adminConfigPath) {
            // Check the config state on the drive rather than the event kind, in order not to mess it up
            val adminConfig = tryReadAdminConfig()
            // A readable admin file always replaces the current config, even a user-level one.
            if (adminConfig != null) {
              _config.value = EnterpriseConfig(adminConfig, isAdminLevel = true, adminConfigPath)
            } else if (oldConfig.isAdminLevelConfig()) {
              _config.value = tryReadUserConfig()?.let { EnterpriseConfig(it, isAdminLevel = false, userConfigPath) }
            }
          } else if (event.file == userConfigPath && !oldConfig.isAdminLevelConfig()) {
            val userConfig = tryReadUserConfig()
            if (userConfig != null) {
              _config.value = EnterpriseConfig(userConfig, isAdminLevel = false, userConfigPath)
            } else {
              _config.value = null
            }
          }
        }
    }

    coroutineScope.launch(block = configFileWatcherBlock)
  }

  override suspend fun acceptConfigFromLink(newConfig: ToolboxEnterpriseMachineConfigSuggestion) {
    val oldConfig = _config.value
    if (oldConfig.isAdminLevelConfig()) {
      Logger.warn("Accepting a user enterprise config has no effect due to the presence of the admin config at ${oldConfig?.configPath}")
      return
    }

    Logger.info("Accepted a new user enterprise config")
    // The flow is updated before the file is saved, so subscribers see the new config before it is
    // persisted.
    _config.value = EnterpriseConfig(newConfig.config, isAdminLevel = false, enterpriseMachineConfigStorage.userConfigPath)
    enterpriseMachineConfigStorage.saveUserConfig(newConfig.config)
  }

  override suspend fun leaveOrganization() {
    val oldConfig = _config.value
    if (oldConfig.isAdminLevelConfig()) {
      Logger.error("Cannot leave organization when using admin config from ${oldConfig?.configPath}")
      return
    }
    // Reads the server URL before the config is cleared below.
    Logger.info("Leaving organization ${config.value?.machineConfig?.tbeServerUrl}")
    // Remove the user enterprise config
    enterpriseMachineConfigStorage.removeUserConfig()
    _config.value = null
  }
}
