package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import java.net.URI

/**
 * Launchers that plugins register for environments whose IDE the app does not start itself.
 */
interface CustomLaunchService {
    fun getProvider(environmentId: String): Provider?

    /**
     * The first provider registered for an environment stays until it is removed.
     */
    fun addProvider(environmentId: String, provider: Provider)

    fun removeProvider(environmentId: String)

    /**
     * Opens an environment's IDE through a URI, such as a web IDE's link.
     */
    interface Provider {
        val name: String

        val icon: SvgIcon?

        suspend fun getUri(): URI?
    }
}
