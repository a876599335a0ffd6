/*
 * Object-valued event fields that know their sub-fields and build their own values. Each
 * buildValue hands its values to the matching FieldsValues.create, which stores the recorded form
 * of each value under the sub-field's name.
 */
package com.jetbrains.fus.reporting.schema

class ObjectEventField<D : FieldListDescription>(name: String, description: String?, private val creator: () -> D) :
  BaseObjectEventField(name, description) {
  /**
   * Like fields on the vararg event, this calls creator anew on every read.
   */
  override val objectFields: List<EventField<*>>
    get() = creator().fields

  /**
   * The filler runs on a fresh description from creator, and the pairs that description yields
   * become the value's map.
   */
  fun buildValue(filler: D.() -> Unit): FieldsValues = FieldsValues.create(creator, filler)
}

class ObjectEventField1<T>(name: String, description: String?, private val field: EventField<T>) : BaseObjectEventField(name, description) {
  override val objectFields: List<EventField<*>>
    get() = listOf(this.field)

  /**
   * The result's map has at most one entry, keyed by the field's name.
   */
  fun buildValue(value: T): FieldsValues = FieldsValues.create(field, value)
}

class ObjectEventField2<T1, T2>(name: String, description: String?, private val field1: EventField<T1>, private val field2: EventField<T2>) :
  BaseObjectEventField(name, description) {
  override val objectFields: List<EventField<*>>
    get() = listOf(field1, field2)

  /**
   * Both values go into one map keyed by name, so if the fields share a name and both are
   * recorded, field2's value replaces field1's.
   */
  fun buildValue(value1: T1, value2: T2): FieldsValues = FieldsValues.create(field1, value1, field2, value2)
}

class ObjectEventField3<T1, T2, T3>(
  name: String, description: String?, private val field1: EventField<T1>, private val field2: EventField<T2>, private val field3: EventField<T3>
) : BaseObjectEventField(name, description) {
  override val objectFields: List<EventField<*>>
    get() = listOf(field1, field2, field3)

  fun buildValue(value1: T1, value2: T2, value3: T3): FieldsValues = FieldsValues.create(field1, value1, field2, value2, field3, value3)
}
