package com.jetbrains.fus.reporting.schema

/**
 * The values of an event's (or an object field's) fields, by field name, as they are recorded.
 */
class FieldsValues(val data: Map<String, Any>) {
  companion object {
    fun <D : FieldListDescription> create(creator: () -> D, filler: D.() -> Unit): FieldsValues {
      val data = HashMap<String, Any>()
      creator().apply(filler).getPairs().forEach { it.addFieldValue(data) }
      return FieldsValues(data)
    }

    fun <T> create(field: EventField<T>, value: T): FieldsValues =
      FieldsValues(HashMap<String, Any>().also { addData(it, field, value) })

    fun <T1, T2> create(field1: EventField<T1>, value1: T1, field2: EventField<T2>, value2: T2): FieldsValues =
      FieldsValues(HashMap<String, Any>().also { addData(it, field1, value1); addData(it, field2, value2) })

    fun <T1, T2, T3> create(
      field1: EventField<T1>, value1: T1, field2: EventField<T2>, value2: T2, field3: EventField<T3>, value3: T3
    ): FieldsValues =
      FieldsValues(HashMap<String, Any>().also { addData(it, field1, value1); addData(it, field2, value2); addData(it, field3, value3) })

    /**
     * Puts the recorded form of [value] under the field's name; a null value adds nothing.
     */
    fun <T> addData(data: HashMap<String, Any>, field: EventField<T>, value: T) {
      val recorded: Any? = when (field) {
        is PrimitiveEventField -> field.getValue(value)?.value
        is ListEventField -> field.getValue(value)?.value
        is BaseObjectEventField -> (value as FieldsValues?)?.data
        is BaseObjectListEventField -> (value as List<*>?)?.map { (it as FieldsValues).data }
      }
      if (recorded != null) data[field.name] = recorded
    }
  }
}
