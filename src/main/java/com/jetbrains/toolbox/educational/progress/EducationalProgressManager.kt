/*
 * Keeps a concurrent map from SessionId to its live connection handle and, on reportProgress,
 * serializes a ProgressEvent to JSON and sends it to the matching handle.
 */
package com.jetbrains.toolbox.educational.progress

import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import org.tinylog.kotlin.Logger

class EducationalProgressManager {

    private val _sessions = ConcurrentHashMap<SessionId, EducationalProgressConnectionHandle>()
    val sessions: Map<SessionId, EducationalProgressConnectionHandle> = _sessions

    fun addSession(sessionId: SessionId, connectionHandle: EducationalProgressConnectionHandle) {
        // The NULL id is never stored, so progress reported for it finds no client.
        if (sessionId == SessionId.NULL) {
            return
        }
        // A later connection with the same id replaces the earlier handle.
        _sessions[sessionId] = connectionHandle
    }

    fun removeSession(sessionId: SessionId, connectionHandle: EducationalProgressConnectionHandle) {
        // Two-argument remove deletes only if the entry still maps to this handle, so a stale
        // disconnect leaves a replacement registered.
        _sessions.remove(sessionId, connectionHandle)
    }

    fun reportProgress(sessionId: SessionId, message: ProgressEvent) {
        Logger.debug("Report progress. sessionId: $sessionId, message: $message")
        // Events for sessions with no connected client are dropped after logging.
        val client = _sessions[sessionId] ?: return
        val rawMessage = Json.encodeToJsonElement(message).toString()
        client.send(rawMessage)
    }
}
