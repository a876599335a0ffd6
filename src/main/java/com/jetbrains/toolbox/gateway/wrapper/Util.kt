package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnection
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.PortForwardingCapableEnvironmentContentsView
import com.jetbrains.toolbox.api.ui.actions.ActionDelimiter
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.rpc.RemoteToolboxProcess
import com.jetbrains.toolbox.rpc.StatsInputStream
import com.jetbrains.toolbox.rpc.StatsOutputStream
import com.jetbrains.toolbox.rpc.TransportStatistics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import org.tinylog.kotlin.Logger

/**
 * Creates a [RemoteToolboxProcess] from this connection.
 *
 * Wraps the connection's input and output streams so that both report into one flow of
 * [TransportStatistics], which is handed to the returned [RemoteToolboxProcess].
 */
fun AgentConnection.toRemoteToolboxProcess(id: String): RemoteToolboxProcess {
    // Both stream wrappers get the same flow, so input and output statistics appear in one flow
    // that the process also exposes.
    val statsFlow = MutableStateFlow(TransportStatistics())
    return RemoteToolboxProcess(
        id,
        StatsInputStream(input, statsFlow),
        StatsOutputStream(output, statsFlow),
        statsFlow,
    )
}

/**
 * Returns the HostTunnelConnector if the environment offers any, or null if getting it fails.
 *
 * @param id the id of the environment
 */
internal fun EnvironmentContentsView.getConnector(id: DevEnvironmentId): HostTunnelConnector? {
    return if (this is PortForwardingCapableEnvironmentContentsView) {
        try {
            hostTunnelConnector
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            Logger.warn(t, "Failed to get host tunnel connector from environment: $id")
            null
        }
    } else null
}

internal fun simpleAction(label: LocalizableString, runAction: () -> Unit): RunnableActionDescription {
    // The local copy keeps the parameter apart from the label property the object declares.
    val actionLabel = label
    return object : RunnableActionDescription {
        override val label: LocalizableString = actionLabel

        override fun run() {
            runAction()
        }
    }
}

internal fun actionDelimiter(): ActionDelimiter {
    return object : ActionDelimiter {
        override val label: LocalizableString
            get() = notr("-")
    }
}
