/*
 * Declares an event field that reports an ApplicationType through its value property and validates
 * it against the product enum rule, with no description.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.FieldValue
import com.jetbrains.fus.reporting.schema.PrimitiveEventField
import com.jetbrains.toolbox.feed.ApplicationType

class ProductEventField(override val name: String): PrimitiveEventField<ApplicationType>() {
  override val description: String?
    get() = null

  override fun getValue(value: ApplicationType): FieldValue = FieldValue.of(value.value)

  override val validationRule: List<String>
        get() = listOf("{enum#product}")

}
