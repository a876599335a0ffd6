/*
 * Declares a string event field that reports values unchanged and validates them against either
 * the product enum rule or the ssh_config enum rule.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.FieldValue
import com.jetbrains.fus.reporting.schema.PrimitiveEventField

class EnvironmentHintSourceEventField(override val name: String) : PrimitiveEventField<String>() {

  override val description: String?
    get() = null

  override fun getValue(value: String): FieldValue = FieldValue.of(value)

  override val validationRule: List<String>
        get() = listOf("{enum#product}", "{enum:ssh_config}")
}
