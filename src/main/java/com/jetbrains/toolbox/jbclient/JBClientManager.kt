package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.tools.model.ChannelId
import java.net.URI
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.flow.StateFlow

/**
 * Starts the client that joins a session of an IDE, installing the client build that matches the
 * IDE when it is missing.
 */
interface JBClientManager {
    /**
     * @return the client's channel (null when no client could be found or installed) and the
     * stages of the launch as they pass
     */
    suspend fun launch(
        version: ToolCounterpart.IntelliJToolCounterpart,
        joinLink: URI,
        token: String? = null,
        installIfMissing: Boolean = true,
        timeout: Duration = 10.minutes,
        processTerminationAction: (() -> Unit)? = null,
    ): Pair<ChannelId?, StateFlow<JBClientLaunchStage>>

    sealed interface JBClientLaunchStage {
        data object Starting : JBClientLaunchStage
        data object Downloading : JBClientLaunchStage
        data class Finished(val result: Boolean) : JBClientLaunchStage
    }
}
