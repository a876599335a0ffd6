package com.jetbrains.toolbox.gateway.config

/**
 * The password of the proxy that a remote environment's agent uses.
 */
interface RemoteProxyPasswordStore {
    var proxyPassword: String
}
