package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ChangeOptionsCalculator
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import org.tinylog.kotlin.Logger

/**
 * Takes over a tool that an outside installer put in place and described in a preinstalled
 * channel file: reads the tool from its directory and makes it an installed channel.
 */
class PreinstallingStateWorker(
    private val availableTools: StateFlow<AvailableTools>,
    private val localToolScanner: LocalToolScanner,
    private val toolInstanceHelper: ToolInstanceHelper,
    private val changeOptionsCalculator: ChangeOptionsCalculator,
) : ChannelStateWorker<ChannelState.Preinstalling> {

    override val state: KClass<ChannelState.Preinstalling> = ChannelState.Preinstalling::class

    override suspend fun handle(state: ChannelState.Preinstalling): ChannelEvent {
        val directory = state.preinstalledChannel.installationDirectory
        val detected = localToolScanner.scanTool(directory)
        // Only the feed tells what the tool is: wait for one that lists tools (the bundled feed lists none).
        val tools = availableTools.first { it.tools.isNotEmpty() }
        val instance = detected?.let { toolInstanceHelper.createToolInstanceFromDetected(it, tools) }
        if (instance == null) {
            Logger.warn("No known tool found in the preinstalled directory $directory")
            return ChannelEvent.Failed(trl("No known tool found in {{directory}}", "directory" to directory.toString()))
        }
        val launchCommand = state.preinstalledChannel.launchCommand
        val tool = if (launchCommand == null) instance.tool else instance.tool.copy(
            launchCommandDefault = launchCommand,
            launchArgumentsDefault = state.preinstalledChannel.launchArguments,
        )
        val toolInstance = instance.copy(tool = tool)
        return ChannelEvent.Preinstalled(toolInstance.channel, toolInstance.tool, changeOptionsCalculator.calculateOptions(toolInstance))
    }
}
