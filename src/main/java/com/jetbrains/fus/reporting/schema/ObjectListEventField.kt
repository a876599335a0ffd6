/*
 * Describes a list of objects whose fields come from a description creator. The creator is called
 * again on every objectFields read and on every buildValue, so each call gets a fresh description.
 */
package com.jetbrains.fus.reporting.schema

class ObjectListEventField<D : FieldListDescription>(name: String,
                                                     description: String?,
                                                     private val creator: () -> D
) : BaseObjectListEventField(name, description) {
  override val objectFields: List<EventField<*>>
    get() = creator().fields

  fun buildValue(filler: D.() -> Unit): FieldsValues {
    return FieldsValues.create(creator, filler)
  }
}
