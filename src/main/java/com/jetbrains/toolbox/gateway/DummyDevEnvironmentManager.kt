/*
 * Implements DevEnvironmentManager as a no-op: it exposes an empty provider list and no current
 * dialog, and ignores added or removed providers.
 */
package com.jetbrains.toolbox.gateway

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class DummyDevEnvironmentManager : DevEnvironmentManager {
  /**
   * Typed as StateFlow, so this list stays empty.
   */
  override val providers: StateFlow<List<DevEnvironmentProvider>> = MutableStateFlow(emptyList())
  override fun addProvider(provider: DevEnvironmentProvider) = Unit
  override fun removeProvider(provider: DevEnvironmentProvider) = Unit
  override val uiDialogsHandler: GatewayUiDialogsHandler = object : GatewayUiDialogsHandler {
    override val currentDialog: StateFlow<GatewayUiDialogsHandler.DialogModel?> = MutableStateFlow(null)
  }
}
