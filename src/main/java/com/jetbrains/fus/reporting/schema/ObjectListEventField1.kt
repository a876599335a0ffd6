/*
 * Describes an object-list field whose items each hold exactly one typed field. buildValue turns
 * one value into one item.
 */
package com.jetbrains.fus.reporting.schema

class ObjectListEventField1<T>(name: String,
                               description: String?,
                               private val field: EventField<T>) : BaseObjectListEventField(name, description) {
  override val objectFields: List<EventField<*>>
    get() = listOf(this.field)

  fun buildValue(value: T): FieldsValues {
    return FieldsValues.create(field, value)
  }
}
