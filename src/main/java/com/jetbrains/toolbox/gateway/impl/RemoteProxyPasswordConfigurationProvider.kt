package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.config.RemoteProxyPasswordStoreImpl
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationProvider
import kotlinx.rpc.RpcClient
import kotlinx.rpc.withService

/**
 * Implementation of remote toolbox configuration that copies the proxy
 * password from the local keychain to remote.
 *
 * @param keychain The keychain to provide proxy password
 */
class RemoteProxyPasswordConfigurationProvider(private val keychain: Keychain) : RemoteToolboxConfigurationProvider {

  override suspend fun configure(rpc: RpcClient, devEnvironment: DevEnvironment) {
    val service = rpc.withService<SettingsService>()
    // The store is keyed by the environment id, so each dev environment gets its own stored
    // password.
    val store = RemoteProxyPasswordStoreImpl(keychain, devEnvironment.id)
    // The value read from the store is handed straight to the remote settings service.
    service.setProxyPassword(store.proxyPassword)
  }
}
