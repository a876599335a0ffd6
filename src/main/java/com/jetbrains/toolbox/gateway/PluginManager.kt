/*
 * Defines how plugins are installed, updated and uninstalled, publishing installed plugins,
 * per-plugin progress and loading state as state flows and marketplace offers as flows. It also
 * sets the plugin API version range and short log labels.
 */
@file:JvmName("PluginManagerKt")

package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.ActionProgress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import okio.Path

interface PluginManager {

  val alreadyInstalledPlugins: StateFlow<Map<PluginId, InstalledPlugin>>
  val installationProgress: StateFlow<Map<PluginId, ActionProgress>>

  fun currentAvailablePluginsForInstallation(): List<AvailablePlugin>
  val availablePluginsForInstallation: Flow<List<AvailablePlugin>>
  val availablePluginUpdates: Flow<List<MarketplacePluginUpdate>>

  val isLoading: StateFlow<Boolean>

  suspend fun awaitInitialLoading()

  fun get(pluginId: PluginId): InstalledPlugin?

  suspend fun install(pluginId: PluginId)
  suspend fun install(path: Path)
  suspend fun update(pluginId: PluginId)

  suspend fun uninstall(pluginId: PluginId)
}

val maximumCompatibleVersion = Build.pluginApiVersion
/**
 * Only the major part is kept, so a pluginApiVersion of 3.2.1 gives a lower bound of 3.0.0 and the
 * range covers one major version.
 */
val minimumCompatibleVersion = BuildNumber("${Build.pluginApiVersion.majorVersion}.0.0")

val ToolboxPlugin.readable get() = "$name: $xmlId"
val MarketplacePluginUpdate.readable get() = "$xmlId $version"
val InstalledPlugin.readable get() = "$xmlId:$version"
