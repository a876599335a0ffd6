/*
 * Brings the stored user machine config up to date with the TBE server it already points to. It
 * reads the current enterprise config and builds the server's /api/machine-config URL from it. It
 * then downloads through EnterpriseMachineConfigDownloader and merges the result into the existing
 * config. The merged config is written through EnterpriseMachineConfigStorage only when it
 * differs, so an unchanged server config causes no file write.
 */
package com.jetbrains.toolbox.enterprise.machineConfig

import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import org.tinylog.kotlin.Logger

class EnterpriseMachineConfigRefresher(private val enterpriseConfigManager: EnterpriseConfigManager,
                                       private val enterpriseMachineConfigDownloader: EnterpriseMachineConfigDownloader,
                                       private val enterpriseMachineConfigStorage: EnterpriseMachineConfigStorage) {

    suspend fun refreshMachineConfig() {
        // Nothing is refreshed when no enterprise config is loaded or when it is admin-level; both
        // cases return without logging.
        val enterpriseConfig = enterpriseConfigManager.config.value ?: return
        if (enterpriseConfig.isAdminLevel) return
        val existingMachineConfig = enterpriseConfig.machineConfig
        Logger.info("Refreshing machine config")
        // Dropping trailing slashes keeps the path single-slashed: a URL ending in "server/" would
        // otherwise give "server//api/machine-config".
        val existingTbeUrl = existingMachineConfig.tbeServerUrl.trimEnd('/')
        val machineConfigUrl = "${existingTbeUrl}/api/machine-config"
        val downloadResult = enterpriseMachineConfigDownloader.downloadMachineConfig(machineConfigUrl)
        // Network and parsing failures are already logged by the downloader, so the stored config
        // is simply left as it is.
        if (downloadResult !is EnterpriseMachineConfigDownloader.Result.Success) return

        val downloadedConfig = downloadResult.config
        // mergeWith is an extension declared inside TbeMachineConfigFactory, so it is only
        // reachable within this with scope.
        val mergedConfig = with(TbeMachineConfigFactory) { existingMachineConfig.mergeWith(downloadedConfig) }
        // The check relies on the configs' equals, so a save happens only when the merge produced
        // a different value.
        if (mergedConfig != existingMachineConfig) {
            Logger.info("Finished machine config refresh. Changes are detected. Trying to save the updated config")
            enterpriseMachineConfigStorage.saveUserConfig(mergedConfig)
        } else {
            Logger.info("Finished machine config refresh. No changes are detected.")
        }
    }

}
