// Stand-in for the usage statistics library's event validator: an event is checked against the
// allow-list before it is sent; whatever the allow-list doesn't accept is replaced by a marker, so
// that no value leaves the machine unless it is listed.
package com.intellij.internal.statistic.eventLog.validator

import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.fus.reporting.model.metadata.GroupRemoteRule
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class SensitiveDataValidator<S : ValidationRuleStorage<*>>(private val storage: S) {
    /**
     * The event as it may be sent: an event of a group or with an id that the allow-list doesn't
     * list becomes [UNMATCHED] with no data; a field value that no rule of the field accepts
     * becomes [UNMATCHED].
     */
    fun validateEvent(event: LogEvent): LogEvent {
        val rules = storage.getGroupRules(event.group.id, event.build)
        if (rules == null || !accepts(rules.eventId, event.event.id, rules)) {
            return event.copy(event = event.event.copy(id = UNMATCHED, data = JsonObject(emptyMap())))
        }
        return event.copy(event = event.event.copy(data = validateObject(event.event.data, "", rules)))
    }

    private fun validateObject(data: JsonObject, prefix: String, rules: GroupRemoteRule): JsonObject =
        JsonObject(data.mapValues { (name, value) -> validateValue(value, prefix + name, rules) })

    private fun validateValue(value: JsonElement, path: String, rules: GroupRemoteRule): JsonElement = when (value) {
        is JsonObject -> validateObject(value, "$path.", rules)
        is JsonArray -> JsonArray(value.map { validateValue(it, path, rules) })
        is JsonNull -> value
        is JsonPrimitive -> if (accepts(rules.eventData[path].orEmpty(), value.content, rules)) value else JsonPrimitive(UNMATCHED)
    }

    private fun accepts(ruleSet: Set<String>, value: String, rules: GroupRemoteRule): Boolean =
        ruleSet.any { rule -> accepts(rule, value, rules) }

    private fun accepts(rule: String, value: String, rules: GroupRemoteRule): Boolean {
        if (!rule.startsWith("{") || !rule.endsWith("}")) return rule == value
        val body = rule.substring(1, rule.length - 1)
        return when {
            body.startsWith("enum:") -> value in body.removePrefix("enum:").split('|')
            body.startsWith("enum#") -> named(body.removePrefix("enum#"), rules) { it.enums }?.contains(value) == true
            body.startsWith("regexp:") -> Regex(body.removePrefix("regexp:")).matches(value)
            body.startsWith("regexp#") -> named(body.removePrefix("regexp#"), rules) { it.regexps }?.let { Regex(it).matches(value) } == true
            else -> false
        }
    }

    private fun <T> named(name: String, rules: GroupRemoteRule, of: (GroupRemoteRule) -> Map<String, T>): T? =
        of(rules)[name] ?: storage.globalRules?.let(of)?.get(name)

    companion object {
        const val UNMATCHED = "validation.unmatched_rule"
    }
}
