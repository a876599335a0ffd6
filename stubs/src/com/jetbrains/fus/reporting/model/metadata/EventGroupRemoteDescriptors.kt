// Stand-in for the usage statistics library's allow-list model: which groups, events and field
// values may be sent, for which builds.
package com.jetbrains.fus.reporting.model.metadata

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EventGroupRemoteDescriptors(
    val groups: List<EventGroupRemoteDescriptor> = emptyList(),
    /** Enums and regexps that every group may refer to. */
    val rules: GroupRemoteRule? = null,
    val version: String? = null,
)

@Serializable
data class EventGroupRemoteDescriptor(
    val id: String,
    val versions: List<GroupBuildRange> = emptyList(),
    val rules: GroupRemoteRule? = null,
)

/**
 * Builds from [from] (inclusive) up to [to] (exclusive); an open end has no limit.
 */
@Serializable
data class GroupBuildRange(val from: String? = null, val to: String? = null)

/**
 * Rules such as `{enum:a|b}`, `{enum#name}`, `{regexp:pattern}` or `{regexp#name}` for the event ids
 * and for each field's values; the named enums and regexps are given beside them.
 */
@Serializable
data class GroupRemoteRule(
    @SerialName("event_id") val eventId: Set<String> = emptySet(),
    @SerialName("event_data") val eventData: Map<String, Set<String>> = emptyMap(),
    val enums: Map<String, Set<String>> = emptyMap(),
    val regexps: Map<String, String> = emptyMap(),
)
