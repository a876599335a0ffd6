/*
 * Describes a list-of-longs event field that is checked by the integer regexp rule.
 */
package com.jetbrains.fus.reporting.schema

data class LongListEventField(override val name: String,
                              override val description: String?
) : ListEventField<List<Long>>() {

  override val validationRule: List<String>
    get() = listOf("{regexp#integer}")

  fun getValue(value: List<Long>): FieldValue {
    return FieldValue.ofLongList(value)
  }

  override fun getValue(value: Any?): FieldValue {
    // The cast checks only that the value is a List, so its elements are not checked here.
    @Suppress("UNCHECKED_CAST")
    return getValue(value as List<Long>)
  }
}
