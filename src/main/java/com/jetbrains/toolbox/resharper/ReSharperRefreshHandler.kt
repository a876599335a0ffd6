package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.ExeIconProvider
import com.jetbrains.toolbox.resharper.model.InstalledDotNetTool
import com.jetbrains.toolbox.resharper.model.ReSharperToolExtension
import com.jetbrains.toolbox.resharper.model.reSharperExtension
import com.jetbrains.toolbox.resharper.model.VisualStudioInstance
import com.jetbrains.toolbox.resharper.vs.VisualStudioDetector
import com.jetbrains.toolbox.tools.model.ChildTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import org.tinylog.kotlin.Logger

internal class ReSharperRefreshHandler(
    private val dotNetToolDetector: DotNetToolDetector,
    private val visualStudioDetector: VisualStudioDetector,
    private val iconProvider: ExeIconProvider,
) : ToolRefreshHandler {
    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        val extension = toolInstance.tool.reSharperExtension ?: return toolInstance
        val toolHive = extension.hive
        val allTools = dotNetToolDetector.detectInstalledDotNetTools()
        val knownTools = allTools
            .filter { it.hive == toolHive }
            .mapNotNull { it.tool as? InstalledDotNetTool.Tool.Known }
            .sortedBy { it.shortName }
        Logger.info("${knownTools.size} known ReSharper tool(s) found with hive='$toolHive'")

        val vsInstances = getVisualStudioInstances(allTools, extension)

        val vsChildTools = vsInstances
            .map { vs -> ChildTool(
                vs.displayName,
                iconProvider.getExeIcon(vs.executablePath),
                vs.executablePath,
                if (toolHive.isNullOrEmpty()) listOf() else listOf("/RootSuffix", toolHive))
            }
        val knownChildTools = knownTools
            .map { known -> ChildTool(known.shortName, iconProvider.getExeIcon(known.executable), known.executable, known.arguments) }
        val childTools = vsChildTools + knownChildTools
        // The new list replaces any previous child tools rather than merging with them.
        return toolInstance.copy(tool = toolInstance.tool.copy(childTools = childTools))
    }

    private fun getVisualStudioInstances(
        allTools: Set<InstalledDotNetTool>,
        extension: ReSharperToolExtension
    ): List<VisualStudioInstance> {
        val toolHive = extension.hive
        val activeBuild = extension.activeBuild
        // Null when there is no active build or its major version is not an integer; in that case
        // the check below rejects every Visual Studio instance.
        val toolWave = activeBuild?.majorVersion?.toIntOrNull()
        val reSharperExtensionTools = allTools.filter { it.tool is InstalledDotNetTool.Tool.ReSharperPlatform }
        val allVsInstances = visualStudioDetector.detectVisualStudioInstances()
        val hiveVsInstances = allVsInstances.filter { it.hive == toolHive }
        val vsInstances = hiveVsInstances
            .filter { vsInstance ->
                // The platform hive is the VS instance id (prefixed with '_') followed by the VS hive
                val hiveToMatch = (if (vsInstance.instanceId == null) "" else "_${vsInstance.instanceId}") + vsInstance.hive
                // A match needs both the combined hive and the same wave as the active build.
                reSharperExtensionTools.any { it.hive == hiveToMatch && toolWave != null && it.wave == toolWave }
            }
            .sortedByDescending { it.displayName }
        Logger.info("${allVsInstances.size} Visual Studio instance(s) found => ${hiveVsInstances.size} instance(s) with hive='$toolHive' => ${vsInstances.size} instance(s) with installed ReSharper extension")
        return vsInstances
    }

    companion object
}
