/*
 * Keeps the registered environment providers as an observable list that addProvider and
 * removeProvider change, beside the handler for UI dialogs.
 */
package com.jetbrains.toolbox.gateway

import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the providers of remote environments.
 */
interface DevEnvironmentManager {
    val providers: StateFlow<List<DevEnvironmentProvider>>

    val uiDialogsHandler: GatewayUiDialogsHandler

    fun addProvider(provider: DevEnvironmentProvider)

    fun removeProvider(provider: DevEnvironmentProvider)
}
