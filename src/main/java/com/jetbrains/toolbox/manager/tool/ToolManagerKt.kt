@file:JvmName("ToolManagerKt")

package com.jetbrains.toolbox.manager.tool

import com.jetbrains.toolbox.tools.WellKnownApplications

/**
 * Checks the current model snapshot only. It is false when no channels exist.
 */
fun ToolManager.hasFrontendTools(): Boolean = this.model.value.values.any {
    it.tool.toolId == WellKnownApplications.jetBrainsClient
}
