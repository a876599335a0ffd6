/*
 * Ties one websocket connection to EducationalProgressManager: on connect it registers itself
 * under its SessionId, on disconnect it unregisters, and the manager pushes serialized progress
 * text through send to the outlet.
 */
package com.jetbrains.toolbox.educational.progress

import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketOutlet
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketReceiver
import org.tinylog.kotlin.Logger

class EducationalProgressConnectionHandle(
    private val sessionId: SessionId,
    private val progressManager: EducationalProgressManager,
    private val outlet: WebsocketOutlet,
): WebsocketReceiver {

    override fun connected() {
        Logger.debug("Client connected. sessionId: $sessionId")
        progressManager.addSession(sessionId, this)
    }

    /**
     * Incoming client messages are ignored, so traffic flows only from this side to the client.
     */
    override fun receive(msg: String) {}

    override fun disconnected() {
        Logger.debug("Client disconnected. sessionId: $sessionId")
        // Passing this handle lets the manager keep a newer handle that has since taken the same
        // id.
        progressManager.removeSession(sessionId, this)
    }

    fun send(message: String) {
        Logger.debug("Sending message. sessionId: $sessionId, message: $message")
        outlet.send(message)
    }
}
