// Stand-in for the usage statistics library's allow-list storage.
package com.intellij.internal.statistic.eventLog.validator

import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors
import com.jetbrains.fus.reporting.model.metadata.GroupRemoteRule

/**
 * The allow-list rules in force, by group and build.
 */
interface ValidationRuleStorage<T : Comparable<T>> {
    /**
     * The rules of the group for this build, or null when the group may not be sent from it.
     */
    fun getGroupRules(groupId: String, build: String): GroupRemoteRule?

    /** The enums and regexps that every group may refer to. */
    val globalRules: GroupRemoteRule?
}

class SimpleValidationRuleStorage<T : Comparable<T>>(
    descriptors: EventGroupRemoteDescriptors,
    private val buildParser: (String) -> T?,
) : ValidationRuleStorage<T> {
    @Volatile
    private var descriptors = descriptors

    /**
     * Puts a newly read allow-list in force.
     */
    fun update(descriptors: EventGroupRemoteDescriptors) {
        this.descriptors = descriptors
    }

    override val globalRules: GroupRemoteRule?
        get() = descriptors.rules

    override fun getGroupRules(groupId: String, build: String): GroupRemoteRule? {
        val group = descriptors.groups.firstOrNull { it.id == groupId } ?: return null
        if (group.versions.isEmpty()) return group.rules ?: GroupRemoteRule()
        val parsed = buildParser(build) ?: return null
        val inRange = group.versions.any { range ->
            val from = range.from?.let(buildParser)
            val to = range.to?.let(buildParser)
            (from == null || parsed >= from) && (to == null || parsed < to)
        }
        return if (inRange) group.rules ?: GroupRemoteRule() else null
    }
}
