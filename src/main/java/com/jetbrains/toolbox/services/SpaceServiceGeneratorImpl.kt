/*
 * Presents Space accounts as service instances and drives login and logout for them. connect first
 * normalizes and checks the instance address, then asks the account provider for an authorization
 * URL and opens it through the URL handler. disconnect passes the instance id to the provider's
 * logout. serviceInstances mirrors the provider's account list, wrapping each account and sorting
 * by instance URL.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.datamodel.SpaceServiceConfig
import com.jetbrains.toolbox.datamodel.SpaceServiceGenerator
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import com.jetbrains.toolbox.integration.UrlHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class SpaceServiceGeneratorImpl(private val manager: SpaceAccountProvider,
                                private val spaceInstanceVerifier: SpaceInstanceVerifier,
                                private val urlHandler: UrlHandler,
                                coroutineScope: CoroutineScope) :
    ServiceGeneratorImpl<SpaceServiceInstance>("space", true), SpaceServiceGenerator {

    /**
     * This method will trigger the login procedure.
     */
    override suspend fun connect(config: ServiceConfig) {
        // Configs of any other type are ignored without error.
        if (config is SpaceServiceConfig) {
            // If verification fails it throws here, so no login is started and no URL is opened.
            val verifiedUrl = spaceInstanceVerifier.verify(config.instanceUrl)
            val authorizationUrl = manager.initiateLogin(verifiedUrl)
            urlHandler.openUrl(authorizationUrl)
        }
    }

    override suspend fun disconnect(instanceId: String) {
        manager.logout(instanceId)
    }

    override val requiresLogin: Boolean
        get() = true

    /**
     * Collection starts eagerly in the supplied scope, so it runs even with no subscribers.
     * Readers see an empty list until the provider first emits, and each emission builds fresh
     * wrapper objects.
     */
    override val serviceInstances: StateFlow<List<SpaceServiceInstance>> =
        manager.accounts
            .map { accounts ->
                accounts.map { SpaceServiceInstance(it, this) }
                    .sortedBy { it.instanceUrl }
            }
            .stateIn(coroutineScope, SharingStarted.Eagerly, emptyList())
    override val fusId: String = "Space"


}
