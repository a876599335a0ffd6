/*
 * Reports an application type as a usage-statistics event field: the type's value string is sent,
 * and is checked against allowed values taken from every entry in the tool registry.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.FieldValue
import com.jetbrains.fus.reporting.schema.PrimitiveEventField
import com.jetbrains.fus.reporting.schema.StringEventField
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.subscription.ToolEntry

internal class SubscriptionToolEventField(override val name: String) : PrimitiveEventField<ApplicationType>() {
    override val description: String? = null

    override fun getValue(value: ApplicationType): FieldValue {
        return FieldValue.of(value.value)
    }

    /**
     * Reads the validator built at construction, so the allowed list is not rebuilt on each read.
     */
    override val validationRule: List<String>
        get() = validator.validationRule

    // Only the ids of the registered application types are accepted as values.
    private val validator =
        StringEventField.ValidatedByAllowedValues(name, description, ToolEntry.registry.all.map { it.value })
}
