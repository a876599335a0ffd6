package com.jetbrains.toolbox.api.remoteDev

import java.net.URI

/**
 * A [RemoteProvider] that hands the URIs addressed to it to [handleCustomUri].
 */
abstract class AbstractRemoteProvider(override val name: String) : RemoteProvider {
    override suspend fun handleUri(uri: URI) {
        handleCustomUri(uri)
    }

    protected open suspend fun handleCustomUri(uri: URI) {
    }
}
