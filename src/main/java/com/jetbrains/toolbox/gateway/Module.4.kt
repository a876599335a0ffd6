package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationManager
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationProvider
import com.jetbrains.toolbox.gateway.deploy.DownloadableToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.deploy.LocalSnapshotToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.deploy.RemoteDevLogArchiveCollectorImpl
import com.jetbrains.toolbox.gateway.impl.RemoteToolStateAggregator
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.project.CachedRemoteProjectLaunchMethodUpdater
import com.jetbrains.toolbox.gateway.project.CachedRemoteProjectSource
import com.jetbrains.toolbox.gateway.project.RemoteProjectCache
import com.jetbrains.toolbox.gateway.project.RemoteProjectListUpdateListener
import com.jetbrains.toolbox.gateway.project.RemoteProjectLogCollector
import com.jetbrains.toolbox.gateway.project.RemoteProjectSource
import com.jetbrains.toolbox.gateway.project.RemoteProjectStatusAggregatorImpl
import com.jetbrains.toolbox.gateway.project.toProjectEnvironmentId
import com.jetbrains.toolbox.gateway.tools.ToolHintParser
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectLogCollector
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.filteredBy
import com.jetbrains.toolbox.tools.LocalToolStateManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import okio.Path
import org.koin.core.error.DefinitionParameterException
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.ext.getFullName

internal inline fun createCachedRemoteProjectLaunchMethodUpdater(scope: Scope, _p: ParametersHolder): CachedRemoteProjectLaunchMethodUpdater {
  val p1 = scope.get<DevEnvironmentManager>()
  val p2 = scope.get<CachedRemoteProjectSource>()
  val p3 = scope.get<ToolHintParser>()
  val p4 = scope.get<CoroutineScope>()
  return CachedRemoteProjectLaunchMethodUpdater(p1, p2, p3, p4)
}

internal inline fun createRemoteProjectCache(scope: Scope, _p: ParametersHolder): RemoteProjectCache {
  // The remote project list is kept in "remote_projects.json" under the Toolbox cache directory.
  val p1 = scope.get<WellKnownPaths>().toolboxCacheLocation.resolve("remote_projects.json")
  val p2 = scope.get<FileSystem>()
  return RemoteProjectCache(p1, p2)
}

internal inline fun createRemoteProjectSource(scope: Scope, _p: ParametersHolder): RemoteProjectSource {
  val p1 = scope.get<DevEnvironmentManager>()
  val p2 = scope.get<RemoteProjectCache>()
  val p3 = scope.get<CoroutineScope>()
  return RemoteProjectSource(p1, p2, p3)
}

internal inline fun createRemoteProjectStatusAggregatorImpl(scope: Scope, _p: ParametersHolder): RemoteProjectStatusAggregatorImpl {
  val p1 = scope.get<DevEnvironmentManager>()
  val p2 = scope.get<ToolProcessManager>()
  val p3 = scope.get<CoroutineScope>()
  return RemoteProjectStatusAggregatorImpl(p1, p2, p3)
}

internal inline fun createRemoteToolStateAggregator(scope: Scope, _p: ParametersHolder): RemoteToolStateAggregator {
  val p1 = scope.get<DevEnvironmentManager>()
  // Resolved by its concrete type, then used through the ToolStateManager interface, so the local
  // manager is always passed.
  val p2: ToolStateManager = scope.get<LocalToolStateManager>()
  val p3 = scope.get<CoroutineScope>()
  return RemoteToolStateAggregator(p1, p2, p3)
}

internal inline fun createRemoteProjectListUpdateListener(scope: Scope, _p: ParametersHolder): CachedRemoteProjectSource {
  val p1 = scope.get<DevEnvironmentManager>()
  val p2 = scope.get<CoroutineScope>()
  return CachedRemoteProjectSource(p1, p2)
}

/**
 * Local projects never match, and neither do remote projects of other environments.
 */
private fun isProjectOfEnvironment(environmentId: RemoteProject.EnvironmentId, it: Project): Boolean {
  return it is RemoteProject && it.environmentId == environmentId
}

// Project manager limited to the projects of the environment passed as a parameter
internal inline fun createFilteredProjectManager(scope: Scope, _p: ParametersHolder): ProjectManager {
  // The DevEnvironmentId must be supplied as a parameter when resolving; if it is absent, this
  // fails with DefinitionParameterException rather than returning null.
  val p1 = _p.getOrNull<DevEnvironmentId>(DevEnvironmentId::class) ?: throw DefinitionParameterException("No value found for type '${DevEnvironmentId::class.getFullName()}'")
  // RemoteProject stores the project-side id type, so convert before comparing.
  val p2 = p1.toProjectEnvironmentId()
  val p3 = scope.get<ProjectManager>()
  // This is a view over the shared ProjectManager that only shows the remote projects of this one
  // environment.
  return p3.filteredBy { isProjectOfEnvironment(p2, it) }
}

internal inline fun createRemoteProjectLogCollector(scope: Scope, _p: ParametersHolder): ProjectLogCollector {
  // Same rule as the filtered manager: a missing DevEnvironmentId fails resolution here.
  val p1 = _p.getOrNull<DevEnvironmentId>(DevEnvironmentId::class) ?: throw DefinitionParameterException("No value found for type '${DevEnvironmentId::class.getFullName()}'")
  val p2 = scope.get<ProjectManager>()
  val p3 = scope.get<RemoteDevLogArchiveCollector>()
  val p4 = scope.get<CoroutineScope>()
  return RemoteProjectLogCollector(p1, p2, p3, p4)
}

internal inline fun createRemoteDevLogArchiveCollector(scope: Scope, _p: ParametersHolder): RemoteDevLogArchiveCollector {
  val p1 = scope.get<FileSystem>()
  val p2 = scope.get<ToolCounterpartManager>()
  // The qualifiers "remoteLogCollector", "log-dir" and "log-prefix" must match the names used
  // where these are registered.
  val p3 = scope.get<ToolLogCollector>(named("remoteLogCollector"))
  val p4 = scope.get<DevEnvironmentManager>()
  val p5 = scope.get<OSIntegrationManager>()
  val p6 = scope.get<Path>(named("log-dir"))
  val p7 = scope.get<String>(named("log-prefix"))
  return RemoteDevLogArchiveCollectorImpl(p1, p2, p3, p4, p5, p6, p7, scope.get<FileUtils>())
}

internal inline fun createDefaultToolboxAgentDistributionProvider(scope: Scope, _p: ParametersHolder): ToolboxAgentDistributionProvider {
  // Snapshot builds, and a start that names a locally built agent archive, read the agent
  // distribution from the local file system. Release builds download it and report through snackbars.
  if (Build.isSNAPSHOT || !System.getProperty("toolbox.local.agent.path").isNullOrBlank()) {
    val p2 = scope.get<FileSystem>()
    return LocalSnapshotToolboxAgentDistributionProvider(p2)
  } else {
    val p3 = scope.get<DownloadManager>()
    val p4 = scope.get<SnackbarManager>()
    return DownloadableToolboxAgentDistributionProvider(p3, p4)
  }
}

internal inline fun createNamedToolboxAgentDistributionProvider(scope: Scope, _p: ParametersHolder): ToolboxAgentDistributionProvider {
  // Aliases the "defaultAgentProvider" definition, so that name must be registered or this
  // resolution fails.
  return scope.get<ToolboxAgentDistributionProvider>(named("defaultAgentProvider"))
}

internal inline fun createRemoteToolboxConfigurationManager(scope: Scope, _p: ParametersHolder): RemoteToolboxConfigurationManager {
  // getAll collects every registered provider. If none are registered, the manager gets an empty
  // list.
  return RemoteToolboxConfigurationManager(scope.getAll<RemoteToolboxConfigurationProvider>())
}
