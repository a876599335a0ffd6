/*
 * A loop started at construction polls each idle channel whose tool has an IntelliJ extension,
 * gathers the statuses that come back into one map keyed by channel, and publishes it through a
 * state flow. The flow holds null until the first poll finishes, so readers can tell "not known
 * yet" from "nothing running". shutdown sends one request to an idle channel's IDE and reports
 * whether the IDE answered "accepted". Both requests go through the response manager. A failed
 * request is logged and counted as no answer, but a cancellation of the calling coroutine still
 * propagates.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.intellij.notifications.IntelliJResponseManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.ToolStatusProvider
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Asks every installed IntelliJ-based tool for its status on its built-in server, every few
 * seconds (less often while the app is in the background); tools that don't answer aren't running.
 */
class IntelliJStatusManagerImpl(
    private val toolManager: ToolManager,
    private val intelliJResponseManager: IntelliJResponseManager,
    coroutineScope: CoroutineScope,
    private val backgroundTaskScheduler: BackgroundTaskScheduler,
) : IntelliJStatusManager, ToolStatusProvider {

    private val statuses = MutableStateFlow<Map<ChannelId, IntelliJStatusJson>?>(null)
    override val status: StateFlow<Map<ChannelId, IntelliJStatusJson>?> = statuses.asStateFlow()

    init {
        coroutineScope.launch {
            while (true) {
                statuses.value = poll()
                // The background state is read again on every round, so a switch only takes effect
                // after the current delay ends, up to 10 or 60 seconds later.
                delay(if (backgroundTaskScheduler.backgroundState.value) 60.seconds else 10.seconds)
            }
        }
    }

    private suspend fun poll(): Map<ChannelId, IntelliJStatusJson> =
        toolManager.model.value.mapNotNull { (channelId, state) ->
            if (state !is ChannelState.Idle || state.tool.intellijExtension == null) return@mapNotNull null
            try {
                intelliJResponseManager.getDataFromIntelliJServer(state.toToolInstance(), STATUS_PATH)?.ideStatus?.let { channelId to it }
            } catch (e: Exception) {
                // ensureActive rethrows if this coroutine was cancelled, so a cancellation that
                // arrives as an exception ends the loop instead of being logged as "not running".
                currentCoroutineContext().ensureActive()
                Logger.trace(e, "No status from ${state.channel.installationDirectory}")
                null
            }
        }.toMap()

    override suspend fun shutdown(id: ChannelId): Boolean {
        val state = toolManager.model.value[id] as? ChannelState.Idle ?: return false
        return try {
            intelliJResponseManager.getDataFromIntelliJServer(state.toToolInstance(), SHUTDOWN_PATH)?.status == "accepted"
        } catch (e: Exception) {
            currentCoroutineContext().ensureActive()
            Logger.warn(e, "Cannot ask ${state.channel.installationDirectory} to close")
            false
        }
    }

    private companion object {
        const val STATUS_PATH = "status"
        const val SHUTDOWN_PATH = "shutdown"
    }
}
