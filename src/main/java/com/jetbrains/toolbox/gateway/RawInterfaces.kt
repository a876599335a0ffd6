/*
 * Groups the RPC-backed services and managers used to work with one connected remote environment.
 * This includes remote tools, projects, progress, settings, disk usage, logs, processes,
 * launching, proxy passwords and tool paths, along with the tunnel connector, the raw RPC client
 * and the connection's coroutine scope. Three managers are obtained through getters that take a
 * CoroutineScope, so each caller binds them to a scope it chooses. Every other member is a plain
 * property.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.agentNetworkApi.logs.LogsCollectorService
import com.jetbrains.toolbox.agentNetworkApi.progress.NetworkProgressStateService
import com.jetbrains.toolbox.agentNetworkApi.projects.ProjectManipulationService
import com.jetbrains.toolbox.agentNetworkApi.settings.DiskUsageService
import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.agentNetworkApi.tools.PluginApiToolPathProviderService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolLauncherService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolProcessService
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.gateway.utils.RemoteDataManager
import com.jetbrains.toolbox.rpc.ToolboxKrpcClient
import com.jetbrains.toolbox.tools.IntellijToolBuildQuery
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager

import com.jetbrains.toolbox.gateway.config.RemoteProxyPasswordStore

import kotlinx.coroutines.CoroutineScope

interface RawInterfaces {
  /**
   * Nullable, like toolCounterpartManager and toolLauncherService, so callers must handle an
   * implementation that does not provide it.
   */
  val remoteToolService: ToolManipulationService?
  val projectManipulationService: ProjectManipulationService
  val progressStateService: NetworkProgressStateService
  val toolCounterpartManager: ToolCounterpartManager?
  val toolProcessService: ToolProcessService
  val toolLauncherService: ToolLauncherService?
  val remoteProxyPasswordStore: RemoteProxyPasswordStore
  val settingsService: SettingsService
  val diskUsageService: DiskUsageService
  val logsCollectorService: LogsCollectorService

  val tunnelConnector: HostTunnelConnector
  val pluginApiToolPathProviderService: PluginApiToolPathProviderService

  /**
   * Takes a scope per call, unlike environmentDescriptorManagerUnsafe, which is exposed without
   * one.
   */
  fun getEnvironmentDescriptorManager(scope: CoroutineScope): EnvironmentDescriptorManager
  fun getToolStateManager(scope: CoroutineScope): ToolStateManager
  fun getToolSettingsManager(scope: CoroutineScope): ToolSettingsManager
  val toolLaunchManager: ToolLaunchManager
  val remoteDataManager: RemoteDataManager
  val environmentDescriptorManagerUnsafe: EnvironmentDescriptorManager
  val remoteIdeaToolBuildQuery: IntellijToolBuildQuery
  val rawRpcClient: ToolboxKrpcClient
  /**
   * Scope that belongs to this connection, as opposed to the scopes passed to the getters above.
   */
  val connectionScope: CoroutineScope
}
