package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.StateFlow

/**
 * Superclass for [ToolInstallConfigurator], [ToolReconfigurator] and [ToolUpdateConfigurator] that can be used when
 * all configurations can share the same logic. Just implement [configure] method to be called for all cases.
 */
abstract class UniversalToolConfigurator : ToolInstallConfigurator, ToolReconfigurator, ToolUpdateConfigurator {

    /**
     * The method that will be called in any configuration case: install, update or reconfiguration.
     *
     * @param [toolInstance] the tool instance.
     * @return the [toolInstance] object with applied configuration.
     */
    abstract suspend fun configure(toolInstance: ToolInstance): ToolInstance

    /**
     * previousToolInstance is dropped, so configure cannot tell an update from an install or
     * reconfiguration.
     */
    final override suspend fun configureAfterUpdate(
        toolInstance: ToolInstance,
        previousToolInstance: ToolInstance
    ) = configure(toolInstance)

    /**
     * These overrides are final so every case runs the same configure logic; subclasses customize
     * only configure.
     */
    final override suspend fun configureAfterInstall(toolInstance: ToolInstance): ToolInstance = configure(toolInstance)

    final override suspend fun reconfigure(toolInstance: ToolInstance): ToolInstance = configure(toolInstance)
}
