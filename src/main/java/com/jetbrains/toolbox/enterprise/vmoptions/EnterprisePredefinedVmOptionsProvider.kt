/*
 * Builds the fixed system properties each managed tool instance receives: its tool id, the config
 * path, a platform-update marker and the executable path provider's absolute path.
 */
package com.jetbrains.toolbox.enterprise.vmoptions

import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.intellij.vmoptions.VmOption
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

class EnterprisePredefinedVmOptionsProvider(private val executablePathProvider: ExecutablePathProvider) {
    fun getPredefinedSystemVmOptions(toolInstance: ToolInstance, configPath: Path): List<VmOption.System> = listOf(
        VmOption.createSystemOption("jetbrains.tbe.appType", toolInstance.tool.toolId.value),
        VmOption.createSystemOption("jetbrains.tbe.trust", configPath.toString()),
        VmOption.createSystemOption("ide.no.platform.update", "IDE-Services"),
        VmOption.createSystemOption("jetbrains.tbe.auth", executablePathProvider.absolutePath)
    )

    /**
     * These are the same four property names that getPredefinedSystemVmOptions sets, listed in a
     * different order, so a property added to one list must also be added to the other.
     */
    fun getPredefinedSystemVmOptionsNames(): List<String> = listOf(
        "jetbrains.tbe.trust",
        "jetbrains.tbe.auth",
        "jetbrains.tbe.appType",
        "ide.no.platform.update"
    )

    private companion object
}
