package com.jetbrains.toolbox.enterprise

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
