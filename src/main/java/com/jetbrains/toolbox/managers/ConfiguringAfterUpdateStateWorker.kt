/*
 * Post-update configuration step: the shared ConfiguringStateWorker base receives the
 * ConfiguringAfterUpdate state class and the configurators, and this subclass defines how one
 * configurator is applied to a tool.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator

/**
 * Runs configurations post-update
 */
class ConfiguringAfterUpdateStateWorker(configurators: List<ToolUpdateConfigurator>) :
    ConfiguringStateWorker<ChannelState.ConfiguringAfterUpdate, ToolUpdateConfigurator>(
        state = ChannelState.ConfiguringAfterUpdate::class,
        configurators = configurators
    ) {
    override suspend fun apply(
        state: ChannelState.ConfiguringAfterUpdate,
        configurator: ToolUpdateConfigurator,
        tool: ToolInstance
    ): ToolInstance {
        // Unlike the install step, the configurator also receives the state's previousToolInstance
        // alongside the current tool.
        return configurator.configureAfterUpdate(tool, state.previousToolInstance)
    }
}
