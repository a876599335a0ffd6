/*
 * The worker runs the configurator held by an ApplyingConfigurator state on the channel's tool
 * instance and turns the outcome into an event. A success gives Completed with the reconfigured
 * channel and tool, and any exception gives Failed. In the transition table both events lead back
 * to Idle.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlin.reflect.KClass
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

/**
 * Applies a configurator that was asked for on an installed tool, and keeps what it returns.
 */
class ApplyingConfiguratorStateWorker : ChannelStateWorker<ChannelState.ApplyingConfigurator> {

    override val state: KClass<ChannelState.ApplyingConfigurator> = ChannelState.ApplyingConfigurator::class

    override suspend fun handle(state: ChannelState.ApplyingConfigurator): ChannelEvent = try {
        val toolInstance = state.configurator.reconfigure(state.toToolInstance())
        ChannelEvent.Completed(toolInstance.channel, toolInstance.tool)
    } catch (e: Exception) {
        // Throws CancellationException if the coroutine was cancelled, so a cancellation is not
        // reported as a failed configurator.
        currentCoroutineContext().ensureActive()
        Logger.error(e, "Failed to apply ${state.configurator::class.simpleName} to ${state.channel.installationDirectory}")
        // A null exception message becomes an empty string.
        ChannelEvent.Failed(notr(e.message.orEmpty()))
    }
}
