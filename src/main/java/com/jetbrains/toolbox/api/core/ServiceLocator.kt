package com.jetbrains.toolbox.api.core

import com.jetbrains.toolbox.api.core.auth.Account
import com.jetbrains.toolbox.api.core.auth.PluginAuthInterface
import com.jetbrains.toolbox.api.core.auth.PluginAuthManager

/**
 * Hands a plugin the services that the app offers it.
 */
interface ServiceLocator {
    /**
     * The service registered for [serviceClass]; fails when there is none.
     */
    fun <T : Any> getService(serviceClass: Class<T>): T

    /**
     * An auth manager that keeps the plugin's accounts of [accountClass] and signs them in through
     * [pluginAuthInterface].
     */
    fun <A : Account, LoginConfiguration> getAuthManager(
        accountClass: Class<A>,
        displayName: String,
        pluginAuthInterface: PluginAuthInterface<A, LoginConfiguration>
    ): PluginAuthManager<A, LoginConfiguration>
}
