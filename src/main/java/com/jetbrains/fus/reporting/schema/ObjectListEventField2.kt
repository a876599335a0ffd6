/*
 * Describes an object-list field whose items each hold two typed fields, listed in constructor
 * order.
 */
package com.jetbrains.fus.reporting.schema

class ObjectListEventField2<T1, T2>(name: String,
                                    description: String?,
                                    private val field1: EventField<T1>,
                                    private val field2: EventField<T2>
) : BaseObjectListEventField(name, description) {
  override val objectFields: List<EventField<*>>
    get() = listOf(field1, field2)

  /**
   * Values are matched to fields by position: value1 goes with field1 and value2 goes with field2.
   */
  fun buildValue(value1: T1, value2: T2): FieldsValues {
    return FieldsValues.create(field1, value1, field2, value2)
  }
}
