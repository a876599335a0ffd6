package com.jetbrains.fus.reporting.schema

/**
 * One field of an event: its [name] in the event data, and the [validationRule]s that the
 * allow-list checks its values against.
 */
sealed class EventField<T> {
  abstract val name: String
  abstract val description: String?
  abstract val validationRule: List<String>

  /**
   * Whether the value is an anonymized id rather than plain data.
   */
  open val shouldBeAnonymized: Boolean
    get() = false
}

/**
 * A field holding a single value.
 */
abstract class PrimitiveEventField<T> : EventField<T>() {
  abstract fun getValue(value: T): FieldValue?
}

/**
 * A field holding a list of values, each checked against the rules.
 */
abstract class ListEventField<T> : EventField<T>() {
  abstract fun getValue(value: Any?): FieldValue?
}

/**
 * A field holding an object whose sub-fields are [objectFields].
 */
abstract class BaseObjectEventField(override val name: String, override val description: String?) : EventField<FieldsValues>() {
  abstract val objectFields: List<EventField<*>>

  override val validationRule: List<String>
    get() = emptyList()
}

/**
 * A field holding a list of objects whose sub-fields are [objectFields].
 */
abstract class BaseObjectListEventField(override val name: String, override val description: String?) : EventField<List<FieldsValues>>() {
  abstract val objectFields: List<EventField<*>>

  override val validationRule: List<String>
    get() = emptyList()
}

data class IntEventField(override val name: String, override val description: String?) : PrimitiveEventField<Int>() {
  override val validationRule: List<String>
    get() = listOf("{regexp#integer}")

  override fun getValue(value: Int): FieldValue = FieldValue.of(value)
}

data class LongEventField(override val name: String, override val description: String?) : PrimitiveEventField<Long>() {
  override val validationRule: List<String>
    get() = listOf("{regexp#integer}")

  override fun getValue(value: Long): FieldValue = FieldValue.of(value)
}

data class FloatEventField(override val name: String, override val description: String?) : PrimitiveEventField<Float>() {
  override val validationRule: List<String>
    get() = listOf("{regexp#float}")

  override fun getValue(value: Float): FieldValue = FieldValue.of(value)
}

data class DoubleEventField(override val name: String, override val description: String?) : PrimitiveEventField<Double>() {
  override val validationRule: List<String>
    get() = listOf("{regexp#float}")

  override fun getValue(value: Double): FieldValue = FieldValue.of(value)
}

data class BooleanEventField(override val name: String, override val description: String?) : PrimitiveEventField<Boolean>() {
  override val validationRule: List<String>
    get() = listOf("{enum#boolean}")

  override fun getValue(value: Boolean): FieldValue = FieldValue.of(value)
}

/**
 * An enum value, reported through [transform] (its name by default); the allowed values are all
 * the constants of [enumClass].
 */
class EnumEventField<T : Enum<*>>(
  override val name: String,
  override val description: String?,
  private val enumClass: Class<T>,
  private val transform: (T) -> String,
) : PrimitiveEventField<T>() {
  override val validationRule: List<String>
    get() = listOf("{enum:" + enumClass.enumConstants.joinToString(separator = "|") { transform(it) } + '}')

  override fun getValue(value: T): FieldValue = FieldValue.of(transform(value))
}

/**
 * A hashed id (see the app's anonymizer): only its form is checked, the value itself tells nothing.
 */
class AnonymizedEventField(override val name: String, override val description: String?) : StringEventField() {
  override val validationRule: List<String>
    get() = listOf("{regexp#hash}")

  override val shouldBeAnonymized: Boolean
    get() = true
}

abstract class StringListEventField : ListEventField<List<String>>() {
  override fun getValue(value: Any?): FieldValue? {
    @Suppress("UNCHECKED_CAST")
    return (value as List<String>?)?.let { FieldValue.ofStringList(it) }
  }

  data class ValidatedByCustomRule(override val name: String, override val description: String?, val customRuleId: String) : StringListEventField() {
    override val validationRule: List<String>
      get() = listOf("{util#$customRuleId}")
  }

  data class ValidatedByEnum(override val name: String, override val description: String?, val enumRef: String) : StringListEventField() {
    override val validationRule: List<String>
      get() = listOf("{enum#$enumRef}")
  }

  data class ValidatedByRegexp(override val name: String, override val description: String?, val regexpRef: String) : StringListEventField() {
    override val validationRule: List<String>
      get() = listOf("{regexp#$regexpRef}")
  }

  data class ValidatedByAllowedValues(override val name: String, override val description: String?, val allowedValues: List<String>) : StringListEventField() {
    override val validationRule: List<String>
      get() = listOf("{enum:" + allowedValues.joinToString(separator = "|") + '}')
  }

  data class ValidatedByInlineRegexp(override val name: String, override val description: String?, val regexp: String) : StringListEventField() {
    override val validationRule: List<String>
      get() = listOf("{regexp:$regexp}")
  }
}
