/*
 * Combines the tool model with the running-IDE statuses. On each emission it decides, per channel,
 * which notification applies, if any. Each notification is shown in its own child coroutine, which
 * the collector does not wait for. A null status map, seen before the first poll ends, counts as
 * nothing running. The notified set lives as long as the notifier and is only ever added to, so a
 * notification with a key already seen is never shown again.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.intellij.IntelliJStatusManager
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Tells running IDEs of their updates: a running IDE with an update on offer (and no automatic
 * updates) is asked whether to update now, and one whose update waits for it to close is asked to
 * restart. Each build is offered once per channel and kind of notification.
 */
class IntelliJUpdateNotifier(
    private val intelliJNotifier: IntelliJNotifier,
    intelliJStatusManager: IntelliJStatusManager,
    private val toolManager: ToolManager,
    private val processLauncher: ProcessLauncher,
    private val statisticsManager: StatisticsManager,
    private val coroutineScope: CoroutineScope,
) {
    private val notified = mutableSetOf<Triple<ChannelId, String, String>>()

    init {
        coroutineScope.launch {
            combine(toolManager.model, intelliJStatusManager.status) { model, running -> model to running.orEmpty() }
                .collect { (model, running) ->
                    model.forEach { (channelId, state) ->
                        val notification = notificationFor(channelId, state, channelId in running) ?: return@forEach
                        // The key is channel, API path and build as text. When toApiNotification
                        // returns null the build text is "null", so all such notifications for one
                        // channel and path share a single key.
                        if (notified.add(Triple(channelId, notification.apiPath, notification.toApiNotification()?.build.toString()))) {
                            launch { intelliJNotifier.showNotification(notification) }
                        }
                    }
                }
        }
    }

    private fun notificationFor(channelId: ChannelId, state: ChannelState, isRunning: Boolean): IntelliJNotification? {
        if (state.tool.intellijExtension == null) return null
        return when {
            // This branch needs no running status from the poll, only a pending update whose
            // reason is UninstallResult.Running.
            state is ChannelState.UpdatePending && state.reason is UninstallResult.Running ->
                IntelliJUpdatePendingNotification(
                    state.toToolInstance(), channelId, state.build, toolManager, processLauncher, statisticsManager,
                    processLauncher.processes, coroutineScope,
                )
            // All four conditions must hold, and even then nothing is shown when changeOptions
            // carries no update.
            state is ChannelState.Idle && isRunning && !state.channel.autoUpdate && state.changeOptions.isReadyToApply ->
                state.changeOptions.update?.let {
                    IntelliJUpdateAvailableNotification(state.toToolInstance(), channelId, it.build, toolManager, statisticsManager)
                }
            else -> null
        }
    }
}
