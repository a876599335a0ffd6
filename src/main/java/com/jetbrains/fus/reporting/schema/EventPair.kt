/*
 * Pairs an event field with its value and writes it into a data map.
 */
package com.jetbrains.fus.reporting.schema

data class EventPair<T>(val field: EventField<T>, val data: T) {
  fun addFieldValue(data: HashMap<String, Any>) {
    FieldsValues.addData(data, field, this.data)
  }
}
