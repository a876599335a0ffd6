/*
 * Keeps a remote Toolbox's enterprise organization membership in step with the local active
 * enterprise account and enterprise config over RPC, when the integration setting is on. A
 * launched child coroutine answers the remote side's token refresh requests. Meanwhile the
 * caller's coroutine watches the account and config flows, joining with a fresh token or leaving
 * when the config becomes null. coroutineScope makes configure suspend until both collectors end
 * or are cancelled.
 */
package com.jetbrains.toolbox.gateway.config

import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.agentNetworkApi.enterprise.EnterpriseAuthenticationService
import com.jetbrains.toolbox.enterprise.EnterpriseConfig
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.rpc.RpcClient
import kotlinx.rpc.withService
import java.util.concurrent.CancellationException
import org.tinylog.kotlin.Logger

class EnterpriseAccountConfigurationProvider(
  private val settingsManager: SettingsManager,
  private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
  private val enterpriseConfigManager: EnterpriseConfigManager,
) : RemoteToolboxConfigurationProvider {

  /**
   * Read on each access, so its value when configure starts decides everything; later changes
   * neither start nor stop the collectors.
   */
  private val shouldBeConfigured: Boolean
    get() = settingsManager.settings.value.internal.enableJbidesRdIntegration

  override suspend fun configure(rpc: RpcClient, devEnvironment: DevEnvironment): Unit = coroutineScope {
    if (shouldBeConfigured) {
      val enterpriseAuthenticationService = rpc.withService<EnterpriseAuthenticationService>()
      launch {
        // collectLatest cancels an unfinished refresh when a new request arrives, so only the
        // newest account id is answered.
        enterpriseAuthenticationService.tokenRefreshRequests().collectLatest { accountId ->
          val token = enterpriseAccountProvider.getAuth(accountId, true)
          // Without a config there is nothing to join, so the request is dropped.
          val config = enterpriseConfigManager.config.value ?: return@collectLatest
          enterpriseAuthenticationService.joinOrganization(config.machineConfig.tbeServerUrl, TbeMachineConfigFactory.toConfigData(config.machineConfig), token)
        }
      }
      // combine emits, once both flows have a value, whenever either changes; collectLatest then
      // abandons any join still running.
      enterpriseAccountProvider.activeAccount
        .combine(flow = enterpriseConfigManager.config) { activeAccount, config -> activeAccount to config }
        .collectLatest { (activeAccount: ToolboxEnterpriseAccount?, config: EnterpriseConfig?) ->
          if (config == null) {
            enterpriseAuthenticationService.leaveOrganization()
            return@collectLatest
          }
          // A config without an active account neither joins nor leaves, so the prior membership
          // stays.
          if (activeAccount == null) {
            return@collectLatest
          }
          val token = try {
            enterpriseAccountProvider.getAuth(activeAccount.id)
          } catch (e: CancellationException) {
            throw e
          } catch (e: Throwable) {
            Logger.error(e, "Failed to get IDES account token")
            return@collectLatest
          }
          enterpriseAuthenticationService.joinOrganization(
            organizationUrl = activeAccount.tbeServerUrl,
            configData = TbeMachineConfigFactory.toConfigData(config.machineConfig),
            refreshToken = token,
          )
        }
    }
  }
}
