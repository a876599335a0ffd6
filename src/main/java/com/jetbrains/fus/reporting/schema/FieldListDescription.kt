package com.jetbrains.fus.reporting.schema

/**
 * Subclasses declare fields through field(), which records delegates in declaration order.
 * getPairs returns only delegates that currently hold a pair.
 */
abstract class FieldListDescription {

  private val eventDelegates = ArrayList<EventFieldDelegate<*>>()

  fun <T> field(eventField: EventField<T>): EventFieldDelegate<T> {
    val delegate = EventFieldDelegate(eventField)
    eventDelegates.add(delegate)
    return delegate
  }

  fun getPairs(): List<EventPair<*>> {
    // Delegates whose pair is null are skipped.
    return eventDelegates.mapNotNull { it.pair }.toList()
  }

  val fields: List<EventField<*>>
    get() = eventDelegates.map { it.eventField }.toList()
}
