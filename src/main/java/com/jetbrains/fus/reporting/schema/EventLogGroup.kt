/*
 * Describes one reporting group (id, version, COUNTER or STATE type, optional description and
 * plugin) and keeps its events in registration order. Each registerEvent overload builds an event
 * id bound to this group, appends it to the shared list and returns it, typed by its field count.
 * EventsSchemeBuilder later reads that list through getEvents.
 */
package com.jetbrains.fus.reporting.schema

import com.jetbrains.fus.reporting.schema.generation.PluginSchemeDescriptor

/**
 * Class for describing contract of events with respect to the list of recorded events.
 *
 * Example usage:
 * ```
 * val MY_SESSION: EventLogGroup = EventLogGroup("MySession", 4, EventLogGroup.Type.COUNTER)
 * val APP_STARTED: EventId = MY_SESSION.registerEvent("App.Started")
 * ```
 */
class EventLogGroup(
  val id: String,
  val version: Int,
  val type: Type,
  val description: String? = null,
  val plugin: PluginSchemeDescriptor? = null
) {

  /**
   * Duplicate event ids are accepted here. They are caught only by the assert in
   * EventsSchemeBuilder, and only when JVM assertions are enabled.
   */
  private val registeredEvents : ArrayList<BaseEventId> = ArrayList()

  /**
   * Returns the backing list itself as a read-only view, so ids registered later also appear in a
   * list obtained earlier.
   */
  fun getEvents(): List<BaseEventId> {
    return registeredEvents
  }

  private fun addToRegisteredEvents(eventId: BaseEventId) {
    registeredEvents.add(eventId)
  }

  @JvmOverloads
  fun registerEvent(eventId: String, description: String? = null): EventId {
    // also(::addToRegisteredEvents) appends the new id before returning it, so every overload both
    // registers and hands back the same object.
    return EventId(this, eventId, description).also(::addToRegisteredEvents)
  }

  @JvmOverloads
  fun <T1> registerEvent(eventId: String, eventField1: EventField<T1>, description: String? = null): EventId1<T1> {
    return EventId1(this, eventId, eventField1, description).also(::addToRegisteredEvents)
  }

  @JvmOverloads
  fun <T1, T2> registerEvent(eventId: String, eventField1: EventField<T1>, eventField2: EventField<T2>, description: String? = null): EventId2<T1, T2> {
    return EventId2(this, eventId, eventField1, eventField2, description).also(::addToRegisteredEvents)
  }

  @JvmOverloads
  fun <T1, T2, T3> registerEvent(eventId: String, eventField1: EventField<T1>, eventField2: EventField<T2>, eventField3: EventField<T3>, description: String? = null): EventId3<T1, T2, T3> {
    return EventId3(this, eventId, eventField1, eventField2, eventField3, description).also(::addToRegisteredEvents)
  }

  @JvmOverloads
  fun <D : FieldListDescription> registerEvent(eventId: String, creator: () -> D, description: String? = null): VarargEventId<D> {
    // Passes the creator function to VarargEventId rather than fixed fields, unlike the other
    // overloads.
    return VarargEventId(this, eventId, creator, description).also(::addToRegisteredEvents)
  }

  /**
   * COUNTER and STATE map one to one onto GroupType.counter and GroupType.state in
   * EventsSchemeBuilder.
   */
  enum class Type {
    COUNTER,
    STATE
  }
}
