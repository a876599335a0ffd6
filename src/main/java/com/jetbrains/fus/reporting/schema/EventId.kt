/*
 * Describes events by how many fields they carry. The fixed-arity ids hold their fields directly,
 * in constructor order, while the vararg id takes its fields from a field-list description. Every
 * kind reports its fields through the same property.
 */
package com.jetbrains.fus.reporting.schema

/**
 * An event of a [group], with the [fields] its data holds.
 */
abstract class BaseEventId(val group: EventLogGroup, val eventId: String, val description: String?) {
  /**
   * A getter, so subclasses build this list again on each read.
   */
  abstract val fields: List<EventField<*>>
}

class EventId(group: EventLogGroup, eventId: String, description: String?) : BaseEventId(group, eventId, description) {
  /**
   * An event with no data reports an empty list rather than null.
   */
  override val fields: List<EventField<*>>
    get() = emptyList()
}

class EventId1<T1>(group: EventLogGroup, eventId: String, val field1: EventField<T1>, description: String?) :
  BaseEventId(group, eventId, description) {
  override val fields: List<EventField<*>>
    get() = listOf(field1)
}

class EventId2<T1, T2>(group: EventLogGroup, eventId: String, val field1: EventField<T1>, val field2: EventField<T2>, description: String?) :
  BaseEventId(group, eventId, description) {
  override val fields: List<EventField<*>>
    get() = listOf(field1, field2)
}

class EventId3<T1, T2, T3>(
  group: EventLogGroup, eventId: String, val field1: EventField<T1>, val field2: EventField<T2>, val field3: EventField<T3>, description: String?
) : BaseEventId(group, eventId, description) {
  /**
   * The list keeps the constructor's order: field1, field2, then field3.
   */
  override val fields: List<EventField<*>>
    get() = listOf(field1, field2, field3)
}

/**
 * An event whose fields are those of the description that [creator] makes.
 */
class VarargEventId<D : FieldListDescription>(group: EventLogGroup, eventId: String, val creator: () -> D, description: String?) :
  BaseEventId(group, eventId, description) {
  /**
   * Calls creator on every read, so each access builds a fresh description and lists its fields.
   */
  override val fields: List<EventField<*>>
    get() = creator().fields
}
