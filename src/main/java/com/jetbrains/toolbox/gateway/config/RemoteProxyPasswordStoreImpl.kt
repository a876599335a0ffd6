/*
 * Persists a proxy password for one dev environment as a delegated keychain property.
 */
package com.jetbrains.toolbox.gateway.config

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.prop
import com.jetbrains.toolbox.gateway.config.RemoteProxyPasswordStore

class RemoteProxyPasswordStoreImpl(keychain: Keychain, devEnvironmentId: DevEnvironmentId) :
    RemoteProxyPasswordStore {
    /**
     * Key example: provider "p", environment "e" gives REMOTE_PROXY_PASSWORD_p_e, so each
     * environment has its own entry.
     */
    override var proxyPassword by keychain.prop("${KEYCHAIN_PREFIX}_${devEnvironmentId.providerId}_${devEnvironmentId.environmentId}")

    companion object {
        private const val KEYCHAIN_PREFIX = "REMOTE_PROXY_PASSWORD"
    }
}
