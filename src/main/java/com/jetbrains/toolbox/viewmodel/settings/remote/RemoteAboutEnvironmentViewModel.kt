/*
 * Builds the about-environment panel state for a remote machine. It reads environment info from
 * the settings service, then turns each emission of the installed tools count into an
 * AboutEnvironmentState with OS, CPU and RAM, disk and agent build details. Resource warnings are
 * checked against the remote system requirements and localized with the language current at
 * mapping time.
 */
package com.jetbrains.toolbox.viewmodel.settings.remote

import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.checkCoreInfo
import com.jetbrains.toolbox.checkStorageInfo
import com.jetbrains.toolbox.common.coroutines.flow.createFromSuspending
import com.jetbrains.toolbox.common.platform.SystemRequirements
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.viewmodel.settings.AboutEnvironmentState
import com.jetbrains.toolbox.viewmodel.settings.AgentInfo
import com.jetbrains.toolbox.viewmodel.settings.CoreInfo
import com.jetbrains.toolbox.viewmodel.settings.OsInfo
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.StorageInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The environment scope is the receiver of createFromSuspending, while the publish scope keeps the
 * mapped tools flow shared.
 */
class RemoteAboutEnvironmentViewModel(
    private val settingsService: SettingsService,
    private val toolManipulationService: ToolManipulationService,
    private val i18nState: StateFlow<I18n>,
    envCoroutineScope: CoroutineScope,
    publishCoroutineScope: CoroutineScope
) : SettingsViewModel.AboutEnvironment {

    override val state: StateFlow<AboutEnvironmentState?> = envCoroutineScope.createFromSuspending(defaultValue = null) {
        val environmentDto = settingsService.getEnvironmentInfo()
        val os = environmentDto.os
        val systemInfo = environmentDto.systemInfo

        // stateIn without an initial value suspends until the first mapped state exists, so this
        // block yields a StateFlow that already holds a full state.
        toolManipulationService.getInstalledToolsNumber()
            .map { toolsNumber ->
                AboutEnvironmentState(
                    os = OsInfo(os.type, os.presentableName),
                    core = CoreInfo(
                        cpuArch = systemInfo.cpuArch,
                        cpuCores = systemInfo.cpuCores,
                        ramBytes = systemInfo.totalMemoryBytes,
                        lowResourceWarning = systemInfo.checkCoreInfo(SystemRequirements.Remote)?.localize(i18nState.value)
                    ),
                    storage = StorageInfo(
                        availableBytes = systemInfo.freeDiskSpaceBytes,
                        totalBytes = systemInfo.totalDiskSpaceBytes,
                        // The storage warning is only evaluated once the number of installed tools is known
                        lowResourceWarning = toolsNumber?.let {
                            // A count of 0 passes false and a count of 3 passes true. The language
                            // is read only when a new count arrives, so switching language alone
                            // does not re-localize these warnings.
                            systemInfo.checkStorageInfo(it > 0, SystemRequirements.Remote)?.localize(i18nState.value)
                        }
                    ),
                    agent = AgentInfo(build = environmentDto.agent.buildNumber)
                )
            }
            .stateIn(publishCoroutineScope)
    }

}
