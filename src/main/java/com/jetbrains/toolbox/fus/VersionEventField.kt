/*
 * Reports a build number as a usage-statistics event field: its toString text is sent and is
 * checked by the named version regexp rule.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.FieldValue
import com.jetbrains.fus.reporting.schema.PrimitiveEventField
import com.jetbrains.toolbox.BuildNumber

internal class VersionEventField(override val name: String) : PrimitiveEventField<BuildNumber>() {
    override val description: String? = null

    override fun getValue(value: BuildNumber): FieldValue {
        return FieldValue.of(value.toString())
    }

    override val validationRule: List<String>
        get() = listOf("{regexp#version}")
}
