/*
 * Describes an installed plugin for display, adding its version, any running action progress and
 * any available marketplace update to the common PluginViewState fields.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.gateway.MarketplacePluginUpdate
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.platform.image.ImageData

data class InstalledPluginViewState(
    override val id: PluginId,
    override val name: String,
    val version: BuildNumber,
    override val icon: ImageData?,
    override val bundled: Boolean,
    val actionProgress: ActionProgress?,
    val update: MarketplacePluginUpdate?
) : PluginViewState {
    /**
     * An empty named companion that gives extension functions a receiver called Factory.
     */
    companion object Factory
}
