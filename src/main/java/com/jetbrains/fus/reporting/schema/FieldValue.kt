/*
 * Wraps an event value in one object that can only be built through typed factories: booleans,
 * numbers, strings, string or long lists, and nested object data.
 */
package com.jetbrains.fus.reporting.schema

class FieldValue private constructor(val value: Any?) {
  companion object {
    fun of(value: Boolean): FieldValue = FieldValue(value)
    fun of(value: Int): FieldValue = FieldValue(value)
    fun of(value: Long): FieldValue = FieldValue(value)
    fun of(value: Float): FieldValue = FieldValue(value)
    fun of(value: Double): FieldValue = FieldValue(value)
    fun of(value: String): FieldValue = FieldValue(value)
    fun ofStringList(value: List<String>): FieldValue = FieldValue(value)
    fun ofLongList(value: List<Long>): FieldValue = FieldValue(value)

    /**
     * A nested object is stored as the wrapper's data, not as the FieldsValues itself.
     */
    fun ofObject(value: FieldsValues): FieldValue = FieldValue(value.data)
    fun ofObjectList(value: List<FieldsValues>): FieldValue {
      return FieldValue(value.map { it.data })
    }
  }
}
