/*
 * Defines string event fields that differ only in how they build their validation rule. The regexp
 * and enum rules each come in two forms: a named reference written with "#", or inline content
 * written with ":". Custom rules use "util#". All of them share the null-aware value conversion.
 */
package com.jetbrains.fus.reporting.schema

abstract class StringEventField : PrimitiveEventField<String?>() {
  override fun getValue(value: String?): FieldValue? {
    // A null string gives a null FieldValue instead of a wrapped null.
    return value?.let { FieldValue.of(value) }
  }

  data class ValidatedByRegexp(override val name: String,
                               override val description: String?,
                               val regexpRef: String) : StringEventField() {
    override val validationRule: List<String>
      get() = listOf("{regexp#" + regexpRef + '}')
  }

  data class ValidatedByInlineRegexp(override val name: String,
                                     override val description: String?,
                                     val regexp: String) : StringEventField() {
    override val validationRule: List<String>
      get() = listOf("{regexp:" + regexp+ '}')
  }

  data class ValidatedByEnum(override val name: String,
                             override val description: String?,
                             val enumRef: String) : StringEventField() {
    override val validationRule: List<String>
      get() = listOf("{enum#" + enumRef + '}')
  }

  data class ValidatedByAllowedValues(override val name: String,
                                      override val description: String?,
                                      val allowedValues: List<String>) : StringEventField() {
    override val validationRule: List<String>
      get() = listOf("{enum:" + allowedValues.joinToString(separator = "|") + '}')
  }

  data class ValidatedByCustomRule(override val name: String,
                                   override val description: String?,
                                   val customRuleId: String) : StringEventField() {
    /**
     * A rule id of "r" gives "{util#r}".
     */
    override val validationRule: List<String>
      get() = listOf("{util#" + customRuleId + '}')
  }
}
