/*
 * Converts registered groups into an EventsScheme. Each event's fields are flattened into dotted
 * paths, and nested object fields recurse through fieldSchema and buildObjectEvenScheme until they
 * reach leaf descriptors. Inline regexps are checked along the way, then SchemeValidator runs over
 * all groups, and any errors abort with one IllegalStateException. Duplicate event ids and field
 * paths are guarded only by assert.
 */
package com.jetbrains.fus.reporting.schema

import com.jetbrains.fus.reporting.schema.generation.EventDescriptor
import com.jetbrains.fus.reporting.schema.generation.EventsScheme
import com.jetbrains.fus.reporting.schema.generation.FieldDataType
import com.jetbrains.fus.reporting.schema.generation.FieldDescriptor
import com.jetbrains.fus.reporting.schema.generation.GroupDescriptor
import com.jetbrains.fus.reporting.schema.generation.GroupType
import com.jetbrains.fus.reporting.schema.generation.SchemeValidator
import java.util.regex.Pattern

/*
Builds event scheme based on EventLogGroups
 */
object EventsSchemeBuilder {

  /**
   * buildNumber is passed through unchanged into the resulting scheme.
   */
  fun buildEventsScheme(groups: Collection<EventLogGroup>, buildNumber: String? = null): EventsScheme {
    val result = ArrayList<GroupDescriptor>()

    for (group in groups) {

      val uniqEvents = group.getEvents().map { it.eventId }.toHashSet()
      assert(uniqEvents.size == group.getEvents().size) { "Duplicated events in group ${group.id}" }

      // Descriptors go into a HashSet, so registration order is not preserved in the scheme.
      val eventsDescriptors = group.getEvents().map { event ->
        EventDescriptor(event.eventId, buildFields(event, group.id), event.description)
      }.toHashSet()

      val groupDescriptor = GroupDescriptor(group.id, group.type.toGroupType(), group.version, eventsDescriptors, group.description, null, null, group.plugin)
      result.add(groupDescriptor)
    }

    // Validation runs only after every group is built, so errors from all groups are reported in a
    // single exception.
    val validationResult = SchemeValidator.validateEventScheme(result)

    if (validationResult.errors.isNotEmpty()) {
      // A group G with errors e1 and e2 yields the text "groupId=G:\n e1\ne2", and the entries for
      // separate groups are joined by newlines.
      val errorsStr = validationResult.errors.map { (group, errors) -> "groupId=$group:\n ${errors.joinToString(separator = "\n")}" }
      throw IllegalStateException("Event scheme is not correct.\n" + errorsStr.joinToString(separator = "\n"))
    }

    return EventsScheme(buildNumber, result)
  }

  private fun EventLogGroup.Type.toGroupType(): GroupType {
    return when (this) {
      EventLogGroup.Type.COUNTER -> GroupType.counter
      EventLogGroup.Type.STATE -> GroupType.state
    }
  }

  /**
   * fieldName is the full dotted path, while field.name is only the last segment. The dot check
   * uses field.name, so a field named "a.b" is rejected, but a child "x" of object "obj" still
   * yields the valid path "obj.x".
   */
  private fun fieldSchema(field: EventField<*>, fieldName: String, eventName: String, groupId: String): Set<FieldDescriptor> {
    if (field.name.contains(".")) {
      throw IllegalStateException(
        "Field name should not contains dots, because dots are used to express hierarchy. Group=${groupId}, event=$eventName, field=${field.name}")
    }

    // Object and object-list fields produce only their leaf descriptors, never one for the
    // container itself. List and primitive fields differ only in the FieldDataType they record.
    return when (field) {
      is BaseObjectEventField -> buildObjectEvenScheme(fieldName, field.objectFields, eventName, groupId)
      is BaseObjectListEventField -> buildObjectEvenScheme(fieldName, field.objectFields, eventName, groupId)
      is ListEventField -> {
        if (field is StringListEventField.ValidatedByInlineRegexp) {
          field.regexp.validateRegexp()
        }
        hashSetOf(FieldDescriptor(fieldName, field.validationRule.toHashSet(), FieldDataType.ARRAY, field.shouldBeAnonymized, field.description))
      }
      is PrimitiveEventField -> {
        if (field is StringEventField.ValidatedByInlineRegexp) {
          field.regexp.validateRegexp()
        }
        hashSetOf(FieldDescriptor(fieldName, field.validationRule.toHashSet(), FieldDataType.PRIMITIVE, field.shouldBeAnonymized, field.description))
      }
    }
  }

  private fun String.validateRegexp() {
    // Only the exact string ".*" is rejected; other broad patterns such as ".+" pass.
    if (this == ".*") {
      throw IllegalStateException("Regexp should be more strict to prevent accidentally reporting sensitive data.")
    }

    // The compiled pattern is discarded; this call exists so that invalid syntax throws
    // PatternSyntaxException during scheme building.
    Pattern.compile(this)
  }

  private fun buildObjectEvenScheme(fieldName: String,
                                    fields: Collection<EventField<*>>,
                                    eventName: String,
                                    groupId: String): Set<FieldDescriptor> {
    val fieldsDescriptors = HashSet<FieldDescriptor>()
    fields.forEach {
      // Each child path is prefixed with its parent path, so nesting "a" > "b" > "c" gives the
      // path "a.b.c".
      fieldsDescriptors.addAll(fieldSchema(it, "$fieldName.${it.name}", eventName, groupId))
    }

    return fieldsDescriptors
  }

  private fun buildFields(event: BaseEventId, groupId: String): HashSet<FieldDescriptor> {
    val eventName = event.eventId
    val fieldDescriptors = HashSet<FieldDescriptor>()
    event.fields.forEach {
      fieldDescriptors.addAll(fieldSchema(it, it.name, eventName, groupId))
    }

    // Uniqueness is checked on full paths, so two branches that produce the same dotted path trip
    // this assert.
    val uniqueFields = fieldDescriptors.map { it.path }.toHashSet()
    assert(uniqueFields.size == fieldDescriptors.size) { "Duplicated fields in event ${event.eventId}, group $groupId" }

    return fieldDescriptors
  }
}
