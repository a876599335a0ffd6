/*
 * On construction, launches a coroutine in the given scope that mirrors the enterprise config flow
 * onto the Fleet info file. Each non-null config rewrites the file with the executable path and
 * that config's path, while a null config deletes it. Collection continues until the scope is
 * cancelled.
 */
package com.jetbrains.toolbox.enterprise.fleet

import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class EnterpriseFleetInfoFileManager(
    enterpriseConfigManager: EnterpriseConfigManager,
    enterpriseFleetInfoFileEditor: EnterpriseFleetInfoFileEditor,
    executablePathProvider: ExecutablePathProvider,
    coroutineScope: CoroutineScope
) {

    init {
        // Keep the Fleet info file in sync with the current enterprise config
        coroutineScope.launch {
            // The editor logs its own errors, so a failed write or delete does not end this
            // collection.
            enterpriseConfigManager.config.collectLatest { enterpriseConfig ->
                if (enterpriseConfig != null) {
                    // The executable path is read again on every emission rather than captured
                    // once.
                    val enterpriseFleetInfo = EnterpriseFleetInfo(
                        toolboxExecutablePath = executablePathProvider.absolutePath,
                        machineConfigPath = enterpriseConfig.configPath.toString()
                    )

                    enterpriseFleetInfoFileEditor.saveEnterpriseFleetInfo(enterpriseFleetInfo)
                } else {
                    enterpriseFleetInfoFileEditor.removeEnterpriseFleetInfo()
                }
            }
        }
    }
}
