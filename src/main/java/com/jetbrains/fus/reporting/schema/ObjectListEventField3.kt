/*
 * Describes an object-list field whose items each hold three typed fields. objectFields lists them
 * in constructor order.
 */
package com.jetbrains.fus.reporting.schema

class ObjectListEventField3<T1, T2, T3>(name: String,
                                        description: String?,
                                        private val field1: EventField<T1>,
                                        private val field2: EventField<T2>,
                                        private val field3: EventField<T3>
) : BaseObjectListEventField(name, description) {
  override val objectFields: List<EventField<*>>
    get() = listOf(field1, field2, field3)

  fun buildValue(value1: T1, value2: T2, value3: T3): FieldsValues {
    // Each value is passed next to its own field, so field and value types must line up by
    // position.
    return FieldsValues.create(field1, value1, field2, value2, field3, value3)
  }
}
