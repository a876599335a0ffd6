package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class RemoteEnvironmentDescriptorManager private constructor(
  private val settingsService: SettingsService,
  private val publishCoroutineScope: CoroutineScope?,
  connectionScope: CoroutineScope,
) : EnvironmentDescriptorManager {

  /**
   * Shares only the connection's Job, so state flows stop with it; with no dispatcher, they run on
   * Dispatchers.Default.
   */
  private val justServiceJobScope = CoroutineScope(connectionScope.coroutineContext.job)

  companion object {
    fun safe(settingsService: SettingsService, notNullPublishCoroutineScope: CoroutineScope): RemoteEnvironmentDescriptorManager =
      RemoteEnvironmentDescriptorManager(settingsService, notNullPublishCoroutineScope, notNullPublishCoroutineScope)

    // Without a publish scope, flows live in the connection's job scope.
    fun unsafe(settingsService: SettingsService, connectionScope: CoroutineScope): RemoteEnvironmentDescriptorManager =
      RemoteEnvironmentDescriptorManager(settingsService, publishCoroutineScope = null, connectionScope)
  }

  /**
   * The suspending stateIn waits for the first upstream value.
   */
  private suspend fun <T> Flow<T>.statedInManagerScope(): StateFlow<T> =
    stateIn(scope = publishCoroutineScope ?: justServiceJobScope)

  /**
   * A description that does not parse is skipped, so the flow holds the last one that did.
   */
  override suspend fun getEnvironmentDescriptor(): StateFlow<EnvironmentDescriptor> {
    return settingsService
      .environmentDescription()
      .mapNotNull { EnvironmentDescriptor.fromDto(it) }
      .statedInManagerScope()
  }

  override suspend fun <R> withEnvironmentDescriptor(block: (EnvironmentDescriptor) -> R): R {
    settingsService.getMostRecentEnvironmentDescription().let {
      val parsedEnvironmentDescriptor = EnvironmentDescriptor.fromDto(it)
      // Throws IllegalStateException when fromDto returns null, before block runs.
      checkNotNull(parsedEnvironmentDescriptor) {
        "failed to parse environment descriptor"
      }
      return block(parsedEnvironmentDescriptor)
    }
  }
}
