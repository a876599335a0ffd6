/*
 * Runs every configurator over a channel in a Configuring state and reports the result as an
 * installed tool. Subclasses supply apply, and handle starts from the state's tool instance. When
 * the tool is hidden, handle drops OS integration configurators. Failures in one configurator are
 * logged and skipped, but ensureActive rethrows if the coroutine was cancelled.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.hidden
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlin.reflect.KClass
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

abstract class ConfiguringStateWorker<CS : ChannelState.Configuring, TC : ToolConfigurator>(
    override val state: KClass<CS>, configurators: List<TC>
) : ChannelStateWorker<CS> {

    // Move OS integration at the end of the list
    private val configurators = configurators.sortedBy { it is OsIntegration }

    protected abstract suspend fun apply(state: CS, configurator: TC, tool: ToolInstance): ToolInstance

    override suspend fun handle(state: CS): ChannelEvent {
        var tool = state.toToolInstance()

        val configurators = if (state.tool.hidden) configurators.filterNot { it is OsIntegration } else configurators

        configurators.forEach {
            try {
                // Each configurator receives the previous one's output, so a failed step leaves
                // tool unchanged and the next configurator builds on it.
                tool = apply(state, it, tool)
            } catch (ex: Exception) {
                // do not fail for configurators errors
                currentCoroutineContext().ensureActive()
                Logger.error(ex, "Failed to apply configurator ${it::class.java.simpleName} to the tool in ${tool.channel.installationDirectory}")
            }
        }
        return ChannelEvent.Installed(tool)
    }
}
