/*
 * Declares an event field for SubscriptionId that reports each id's value string. Its validation
 * rule is delegated to an allowed-values string field.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.FieldValue
import com.jetbrains.fus.reporting.schema.PrimitiveEventField
import com.jetbrains.fus.reporting.schema.StringEventField
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId

class SubscriptionEventField(override val name: String): PrimitiveEventField<SubscriptionId>() {
    /**
     * The allowed list is mapped once, at construction, from SubscriptionId.registry.all. The
     * description getter has no backing field, so it already returns null here.
     */
    private val validator = StringEventField.ValidatedByAllowedValues(name, description, SubscriptionId.registry.all.map { it.value })
    override val description: String?
        get() = null

    override fun getValue(value: SubscriptionId): FieldValue = FieldValue.of(value.value)

    override val validationRule: List<String>
        get() = validator.validationRule

}
