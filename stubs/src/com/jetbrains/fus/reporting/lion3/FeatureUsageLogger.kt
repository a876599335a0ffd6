// Stand-in for the usage statistics library's event logger: each event is written as one JSON line
// to the event log file, from which the app's sender validates and sends it.
package com.jetbrains.fus.reporting.lion3

import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.fus.reporting.model.lion3.LogEventAction
import com.jetbrains.fus.reporting.model.lion3.LogEventGroup
import com.jetbrains.fus.reporting.schema.BaseEventId
import com.jetbrains.fus.reporting.schema.EventField
import com.jetbrains.fus.reporting.schema.FieldListDescription
import com.jetbrains.fus.reporting.schema.FieldsValues
import com.jetbrains.fus.reporting.schema.VarargEventId
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Records events while [isEnabled] says so; nothing is written otherwise.
 */
class FeatureUsageLogger(
    val logFile: Path,
    private val session: String,
    private val build: String,
    private val isEnabled: () -> Boolean,
) {
    /**
     * Records [event] with [values] given for its fields in their order (for an event with a field
     * description, its first fields).
     */
    fun log(event: BaseEventId, vararg values: Any?) {
        val data = HashMap<String, Any>()
        event.fields.zip(values).forEach { (field, value) ->
            @Suppress("UNCHECKED_CAST")
            FieldsValues.addData(data, field as EventField<Any?>, value)
        }
        record(event, data)
    }

    /**
     * Records [event] with the fields that [fillFields] sets on a new description.
     */
    fun <D : FieldListDescription> logVararg(event: VarargEventId<D>, fillFields: D.() -> Unit) {
        record(event, FieldsValues.create(event.creator, fillFields).data)
    }

    private fun record(event: BaseEventId, data: Map<String, Any>) {
        if (!isEnabled()) return
        val logEvent = LogEvent(
            session = session,
            build = build,
            time = System.currentTimeMillis(),
            group = LogEventGroup(event.group.id, event.group.version.toString()),
            event = LogEventAction(event.eventId, toJson(data) as JsonObject),
        )
        synchronized(this) {
            logFile.parent?.let { Files.createDirectories(it) }
            Files.writeString(
                logFile, Json.encodeToString(LogEvent.serializer(), logEvent) + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND
            )
        }
    }

    private fun toJson(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toJson(v) })
        is Iterable<*> -> JsonArray(value.map { toJson(it) })
        else -> JsonPrimitive(value.toString())
    }
}
