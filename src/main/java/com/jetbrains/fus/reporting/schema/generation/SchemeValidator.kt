package com.jetbrains.fus.reporting.schema.generation

/**
 * Checks a scheme before it is used: ids in the allowed form, no event twice in a group, no group
 * id twice, and a validation rule for every field.
 */
object SchemeValidator {
  private val idPattern = Regex("[a-zA-Z0-9_.\\-]+")

  class ValidationResult(val errors: Map<String, List<String>>)

  fun validateEventScheme(groups: List<GroupDescriptor>): ValidationResult {
    val errors = LinkedHashMap<String, MutableList<String>>()
    fun error(group: String, message: String) = errors.getOrPut(group) { mutableListOf() }.add(message)

    groups.groupBy { it.id }.filterValues { it.size > 1 }.keys.forEach { error(it, "Group id is used more than once") }
    for (group in groups) {
      if (!idPattern.matches(group.id)) error(group.id, "Group id '${group.id}' has characters other than letters, digits, '_', '.' and '-'")
      group.schema.groupBy { it.event }.filterValues { it.size > 1 }.keys.forEach { error(group.id, "Event '$it' is registered more than once") }
      for (event in group.schema) {
        if (!idPattern.matches(event.event)) error(group.id, "Event id '${event.event}' has characters other than letters, digits, '_', '.' and '-'")
        event.fields.filter { it.value.isEmpty() }.forEach { error(group.id, "Field '${it.path}' of event '${event.event}' has no validation rule") }
      }
    }
    return ValidationResult(errors)
  }
}
