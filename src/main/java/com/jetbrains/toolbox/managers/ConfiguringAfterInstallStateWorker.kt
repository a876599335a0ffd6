/*
 * Post-install configuration step: the shared ConfiguringStateWorker base receives the
 * ConfiguringAfterInstall state class and the configurators, and this subclass defines how one
 * configurator is applied to a tool.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance

/**
 * Runs configurations post-install
 */
class ConfiguringAfterInstallStateWorker(configurators: List<ToolInstallConfigurator>) :
    ConfiguringStateWorker<ChannelState.ConfiguringAfterInstall, ToolInstallConfigurator>(
        state = ChannelState.ConfiguringAfterInstall::class,
        configurators = configurators
    ) {
    override suspend fun apply(
        state: ChannelState.ConfiguringAfterInstall,
        configurator: ToolInstallConfigurator,
        tool: ToolInstance
    ): ToolInstance {
        // The configurator's returned ToolInstance, not the input, is what this step hands back.
        return configurator.configureAfterInstall(tool)
    }
}
