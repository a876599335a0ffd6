/*
 * Logs events through FeatureUsageLogger into a temporary file, reads them back as LogEvent JSON
 * lines and passes each through a SensitiveDataValidator built from an allow-list. The allow-list
 * is made from the test.ui group alone, so the test.other group stands for an unlisted scheme.
 * Together the tests check that listed values pass unchanged, that unmatched values and event ids
 * become UNMATCHED, and that a disabled logger writes nothing.
 */
package com.jetbrains.fus.reporting

import com.intellij.internal.statistic.eventLog.EventLogBuild
import com.intellij.internal.statistic.eventLog.validator.SensitiveDataValidator
import com.intellij.internal.statistic.eventLog.validator.SimpleValidationRuleStorage
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors
import com.jetbrains.fus.reporting.schema.EventFields
import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.fus.reporting.schema.FieldListDescription
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import stubs.statistics.allowList

class EventValidationTest {
    enum class Action { OPEN, CLOSE }

    /**
     * The version field is checked against the "version" regexp rule, so text that fails it is
     * replaced on validation.
     */
    class Click : FieldListDescription() {
        var action by field(EventFields.Enum("action", Action::class))
        var count by field(EventFields.Int("count"))
        var version by field(EventFields.StringValidatedByRegexp("version", "version"))
    }

    /**
     * The allow-list is built from this group only; click and shown are registered in it.
     */
    private val group = EventLogGroup("test.ui", 2, EventLogGroup.Type.COUNTER)
    private val click = group.registerEvent("click", ::Click)
    private val shown = group.registerEvent("shown", EventFields.Boolean("visible"))
    /**
     * This group is left out of the allow-list, so the validator matches neither its event id nor
     * its data.
     */
    private val other = EventLogGroup("test.other", 1, EventLogGroup.Type.COUNTER)
    private val unlisted = other.registerEvent("anything")

    /**
     * Each call gets its own temporary file and an always-enabled logger; every line is decoded as
     * one LogEvent in logging order, which the index-based checks below rely on.
     */
    private fun recorded(block: FeatureUsageLogger.() -> Unit): List<LogEvent> {
        val file = Files.createTempFile("events", ".log")
        FeatureUsageLogger(file, "session", "2.7.0.1", isEnabled = { true }).block()
        return Files.readAllLines(file).map { Json.decodeFromString(LogEvent.serializer(), it) }
    }

    /**
     * EventLogBuild.fromString parses the build strings found in the descriptors.
     */
    private fun validator(descriptors: EventGroupRemoteDescriptors) =
        SensitiveDataValidator(SimpleValidationRuleStorage(descriptors) { EventLogBuild.fromString(it) })

    @Test
    fun `events pass the allow-list made from their scheme and unlisted values are replaced`() {
        val events = recorded {
            logVararg(click) { action = Action.OPEN; count = 3; version = "2.7.0" }
            // count is left unset here, and the version text does not fit the version rule.
            logVararg(click) { action = Action.CLOSE; version = "secret path /home/me" }
            log(shown, true)
            log(unlisted)
        }
        val validator = validator(allowList(listOf(group)))
        val checked = events.map { validator.validateEvent(it) }

        assertEquals("click", checked[0].event.id)
        assertEquals(JsonObject(mapOf("action" to JsonPrimitive("OPEN"), "count" to JsonPrimitive(3), "version" to JsonPrimitive("2.7.0"))), checked[0].event.data)
        assertEquals(JsonPrimitive("CLOSE"), checked[1].event.data["action"])
        // The event id and action still pass; only the failing field is replaced.
        assertEquals(JsonPrimitive(SensitiveDataValidator.UNMATCHED), checked[1].event.data["version"])
        assertEquals(JsonPrimitive(true), checked[2].event.data["visible"])
        // An event outside the allow-list loses its id and all of its data.
        assertEquals(SensitiveDataValidator.UNMATCHED, checked[3].event.id)
        assertTrue(checked[3].event.data.isEmpty())
    }

    @Test
    fun `nothing is recorded while statistics are off, and nothing passes an empty allow-list`() {
        val file = Files.createTempFile("events", ".log")
        // isEnabled returns false, so the logger writes nothing and the file stays empty.
        FeatureUsageLogger(file, "session", "2.7.0.1", isEnabled = { false }).logVararg(click) { action = Action.OPEN }
        assertEquals(0L, Files.size(file))

        val event = recorded { log(shown, false) }.single()
        // Empty descriptors list no group at all, so even an event of test.ui has its id replaced.
        val checked = validator(EventGroupRemoteDescriptors()).validateEvent(event)
        assertEquals(SensitiveDataValidator.UNMATCHED, checked.event.id)
    }
}
