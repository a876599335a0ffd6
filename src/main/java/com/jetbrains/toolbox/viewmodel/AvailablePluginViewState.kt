/*
 * Holds the display state of a listed plugin, adding a description and the progress of any action
 * in flight to the shared PluginViewState fields.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.platform.image.ImageData

data class AvailablePluginViewState(
    override val id: PluginId,
    override val name: String,
    val description: String,
    override val icon: ImageData?,
    override val bundled: Boolean,
    val actionProgress: ActionProgress?,
) : PluginViewState {
    /**
     * Named empty companion, so factory functions can be attached as extensions on
     * AvailablePluginViewState.Factory.
     */
    companion object Factory
}
