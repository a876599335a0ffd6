// Stand-in for the usage statistics library's event model: one recorded event as it is written to
// the event log and sent.
package com.jetbrains.fus.reporting.model.lion3

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class LogEvent(
    val session: String,
    val build: String,
    val time: Long,
    val group: LogEventGroup,
    val event: LogEventAction,
)

@Serializable
data class LogEventGroup(val id: String, val version: String)

@Serializable
data class LogEventAction(val id: String, val data: JsonObject = JsonObject(emptyMap()))
