@file:JvmName("EnterpriseConfigManagerKt")

package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.io.FileSystemWatcher
import kotlinx.coroutines.flow.StateFlow

/**
 * Manages TBE config files
 */
interface EnterpriseConfigManager {

    /**
     * Current Enterprise configuration. This configuration carries organization details into the model
     */
    val config: StateFlow<EnterpriseConfig?>

    /**
     * Take policy from remdev link and store admin-level configuration.
     */
    suspend fun acceptConfigFromLink(policy: ToolboxEnterpriseMachineConfigSuggestion)

    /**
     * Leaves the current organization.
     */
    suspend fun leaveOrganization()

    /**
     * Registers the organization's config files with the given watcher, so that file changes can
     * be observed.
     */
    fun watchConfigFilesForChanges(watcher: FileSystemWatcher)

}

/**
 * A null config counts as not admin level.
 */
fun EnterpriseConfig?.isAdminLevelConfig() = this?.isAdminLevel == true

fun EnterpriseConfig?.isOverriddenAuth() = this?.machineConfig?.overriddenAuthorization != null

/**
 * True whenever any config, admin or user, is present.
 */
val EnterpriseConfigManager.isConnected: StateFlow<Boolean>
  get() = config.mapState { it != null }
