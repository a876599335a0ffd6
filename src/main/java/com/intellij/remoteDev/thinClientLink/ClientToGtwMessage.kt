package com.intellij.remoteDev.thinClientLink

import kotlinx.serialization.Serializable

/**
 * A message that a client sends over its link to the app.
 */
@Serializable
sealed class ClientToGtwMessage {
    @Serializable
    data object Ping : ClientToGtwMessage()

    @Serializable
    data object ClientAsksLogs : ClientToGtwMessage()

    @Serializable
    data object ClientClosing : ClientToGtwMessage()

    /**
     * The client asks the app to restart it.
     */
    @Serializable
    data object ClientRestart : ClientToGtwMessage()

    /**
     * The client restarts on its own.
     */
    @Serializable
    data object ClientSelfRestart : ClientToGtwMessage()

    @Serializable
    data class ProjectOpenFailed(val exitCode: Int) : ClientToGtwMessage()

    /**
     * What the client can do; [clientPid] is its process id, 0 when it sends none.
     */
    @Serializable
    data class ClientCapabilities(val sendsClientPid: Boolean, val clientPid: Long = 0) : ClientToGtwMessage()
}
