/*
 * Describes a plugin for display by its id, name, optional icon and bundled flag.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.platform.image.ImageData

interface PluginViewState {
    val id: PluginId
    val name: String
    val icon: ImageData?
    val bundled: Boolean

    /**
     * Built again from the plugin id's inner id on each access.
     */
    val devEnvironmentProviderId: DevEnvironmentProviderId
        get() = DevEnvironmentProviderId(id.id)
}
