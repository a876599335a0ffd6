/*
 * Declares the actions on one installed tool's meta state: a StateFlow to observe, commands such
 * as uninstall, update, cancel and skip, file and log operations, and a callback for each settings
 * change. Only canUninstall, openVmOptions, logFileExists and showLogFiles suspend. Every other
 * call returns Unit without suspending.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.tools.UninstallResult

import kotlinx.coroutines.flow.StateFlow

/**
 * A view model for handling actions on [InstalledToolMetaViewState].
 */
interface InstalledToolMetaViewModel {

    /**
     * The value is nullable, so collectors must handle null as well as a present state.
     */
    val state: StateFlow<InstalledToolMetaViewState?>

    /**
     * Suspends and reports the outcome as an UninstallResult, whereas uninstall itself returns
     * nothing.
     */
    suspend fun canUninstall(): UninstallResult

    fun uninstall()

    fun update()

    fun cancelUpdate()

    fun skipUpdate()

    fun resetAllSettings()

    suspend fun openVmOptions()

    suspend fun logFileExists(): Boolean

    suspend fun showLogFiles()

    fun onCustomNameChanged(name: String)

    fun onInstallUpdatesAutomatically(installAutomatically: Boolean)

    fun onDataLocationChanged(settings: InstalledToolSettingsViewState.IntelliJSettings)

    fun onIntellijSettingsChanged(settings: InstalledToolSettingsViewState.IntelliJSettings)

    fun onKeepUsingVersionToggle(keepUsing: Boolean)

    fun onRunAsAdministratorValueChanged(runAsAdministrator: Boolean)

    fun onRunInSplitModeValueChanged(runInSplitMode: Boolean)

    fun onSelectedUpdateToOption(option: Int)

    fun onShellScriptNameChanged(name: String)
}
