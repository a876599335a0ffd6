package com.jetbrains.fus.reporting.schema

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Holds the value of one field of a [FieldListDescription]; a field left unset is not recorded.
 */
class EventFieldDelegate<T>(val eventField: EventField<T>) : ReadWriteProperty<Any?, T?> {
  private var value: T? = null

  val pair: EventPair<T>?
    get() = value?.let { EventPair(eventField, it) }

  override fun getValue(thisRef: Any?, property: KProperty<*>): T? = value

  override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
    this.value = value
  }
}
