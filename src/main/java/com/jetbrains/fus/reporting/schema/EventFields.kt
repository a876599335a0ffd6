package com.jetbrains.fus.reporting.schema

import kotlin.reflect.KClass

/**
 * A collection of utility methods used to describe the schema of events.
 */
@Suppress("unused")
object EventFields {
  /**
   * An event field representing [Int] valued data.
   * @param [name] the name of the event.
   * @param [description] human-readable description of the field that will be used in the generated metadata.
   */
  @JvmStatic
  @JvmOverloads
  fun Int(name: String, description: String? = null): IntEventField =
    IntEventField(name, description)

  /**
   * An event field representing [Long] valued data.
   * @param [name] the name of the event.
   * @param [description] human-readable description of the field that will be used in the generated metadata.
   */
  @JvmStatic
  @JvmOverloads
  fun Long(name: String, description: String? = null): LongEventField =
    LongEventField(name, description)

  /**
   * An event field representing [Float] valued data.
   * @param [name] the name of the event.
   * @param [description] human-readable description of the field that will be used in the generated metadata.
   */
  @JvmStatic
  @JvmOverloads
  fun Float(name: String, description: String? = null): FloatEventField =
    FloatEventField(name, description)

  /**
   * An event field representing [Double] valued data.
   * @param [name] the name of the event.
   * @param [description] human-readable description of the field that will be used in the generated metadata.
   */
  @JvmStatic
  @JvmOverloads
  fun Double(name: String, description: String? = null): DoubleEventField =
    DoubleEventField(name, description)

  /**
   * An event field representing [Boolean] valued data.
   * @param [name] the name of the event.
   * @param [description] human-readable description of the field that will be used in the generated metadata.
   */
  @JvmStatic
  @JvmOverloads
  fun Boolean(name: String, description: String? = null): BooleanEventField =
    BooleanEventField(name, description)

  /**
   * An event field representing String valued data, whose value is validated using the custom rule
   * specified by [customRuleId].
   * @param [name] the name of the event.
   * @param [description] human-readable description of the field that will be used in the generated metadata.
   */
  @JvmStatic
  @JvmOverloads
  fun StringValidatedByCustomRule(name: String, customRuleId: String, description: String? = null): StringEventField =
    StringEventField.ValidatedByCustomRule(name, description, customRuleId)

  /**
   * An event field representing String valued data, whose value is checked against the values listed in the specified enum.
   * @param [name] the name of the event.
   * @param [description] human-readable description of the field that will be used in the generated metadata.
   */
  @JvmStatic
  @JvmOverloads
  fun StringValidatedByEnum(name: String, enumRef: String, description: String? = null): StringEventField =
    StringEventField.ValidatedByEnum(name, description, enumRef)

  /**
   * An event field representing String valued data, whose value is validated against the specified regular expression.
   * @param [name] the name of the event.
   * @param [description] human-readable description of the field that will be used in the generated metadata.
   */
  @JvmStatic
  @JvmOverloads
  fun StringValidatedByRegexp(name: String, regexpRef: String, description: String? = null): StringEventField =
    StringEventField.ValidatedByRegexp(name, description, regexpRef)

  /**
   * An event field representing String valued data, whose value is validated against the set of allowed values.
   * @param [name] the name of the event.
   * @param [description] human-readable description of the field that will be used in the generated metadata.
   */
  @JvmStatic
  @JvmOverloads
  fun String(name: String, allowedValues: List<String>, description: String? = null): StringEventField =
    StringEventField.ValidatedByAllowedValues(name, description, allowedValues)

  /**
   * An event field representing String valued data, whose value is validated against the specified regular expression.
   * @param [name] the name of the event.
   * @param [description] human-readable description of the field that will be used in the generated metadata.
   */
  @JvmStatic
  @JvmOverloads
  fun StringValidatedByInlineRegexp(name: String, regexp: String, description: String? = null): StringEventField =
    StringEventField.ValidatedByInlineRegexp(name, description, regexp)

  /**
   * An event field representing a String valued data whose value is an anonymized id, see [AnonymizedEventField].
   * @param [name] the name of the event.
   * @param [description] human-readable description of the field that will be used in the generated metadata.
   */

  fun AnonymizedId(name: String, description: String? = null): StringEventField = AnonymizedEventField(name, description)

  /**
   * An event field representing [Enum]-valued data.
   */
  inline fun <reified T : Enum<*>> Enum(
    name: String, description: String? = null, noinline transform: (T) -> String = { it.toString() }
  ): EnumEventField<T> = EnumEventField(name, description, T::class.java, transform)

  /**
   * An event field representing [Enum]-valued data.
   * @param [name] the name of the event.
   * @param [description] human-readable description of the field that will be used in the generated metadata.
   */
  @JvmStatic
  @JvmOverloads
  fun <T : Enum<*>> Enum(
    name: String, enumClass: KClass<T>, description: String? = null, transform: (T) -> String = { it.toString() }
  ): EnumEventField<T> = EnumEventField(name, description, enumClass.java, transform)

  /**
   * An event field representing List<String> valued data, whose value is validated using the custom rule
   * specified by [customRuleId].
   * @param [name] the name of the event.
   * @param [description] human-readable description of the field that will be used in the generated metadata.
   */
  @JvmStatic
  @JvmOverloads
  fun StringListValidatedByCustomRule(name: String, customRuleId: String, description: String? = null): StringListEventField =
    StringListEventField.ValidatedByCustomRule(name, description, customRuleId)

  /**
   * An event field representing List<String> valued data, whose value is checked against the values listed in the specified enum.
   * @param [name] the name of the event.
   * @param [description] human-readable description of the field that will be used in the generated metadata.
   */
  @JvmStatic
  @JvmOverloads
  fun StringListValidatedByEnum(name: String, enumRef: String, description: String? = null): StringListEventField =
    StringListEventField.ValidatedByEnum(name, description, enumRef)

  /**
   * An event field representing List<String> valued data, whose value is validated against the regular expression.
   * @param [name] the name of the event.
   * @param [description] human-readable description of the field that will be used in the generated metadata.
   */
  @JvmStatic
  @JvmOverloads
  fun StringListValidatedByRegexp(name: String, regexpRef: String, description: String? = null): StringListEventField =
    StringListEventField.ValidatedByRegexp(name, description, regexpRef)

  /**
   * An event field representing List<String> valued data, whose elements are validated against the list of specified
   * allowed values for this field.
   * @param [name] the name of the event.
   * @param [description] human-readable description of the field that will be used in the generated metadata.
   */
  @JvmStatic
  @JvmOverloads
  fun StringList(name: String, allowedValues: List<String>, description: String? = null): StringListEventField =
    StringListEventField.ValidatedByAllowedValues(name, description, allowedValues)

  /**
   * An event field representing List<Long> valued data.
   * @param [name] the name of the event.
   * @param [description] human-readable description of the field that will be used in the generated metadata.
   */
  @JvmStatic
  @JvmOverloads
  fun LongList(name: String, description: String? = null): LongListEventField =
    LongListEventField(name, description)

  /**
   * An event field representing List<String> valued data, whose value is validated against the regular expression.
   * @param [name] the name of the event.
   * @param [description] human-readable description of the field that will be used in the generated metadata.
   */
  @JvmStatic
  @JvmOverloads
  fun StringListValidatedByInlineRegexp(name: String, regexp: String, description: String? = null): StringListEventField =
    StringListEventField.ValidatedByInlineRegexp(name, description, regexp)

  /**
   * An event field representing object data that contains only one sub-field of the specified [field] type.
   *
   * @param [name] the name of the event.
   * @param [field] the schema for the sub-field.
   * @param [description] human-readable description of the field that will be used in the generated metadata.
   */
  @JvmStatic
  @JvmOverloads
  fun <T> Object(name: String, field: EventField<T>, description: String? = null): ObjectEventField1<T> = ObjectEventField1(
    name, description, field)

  /**
   * An event field representing object data that contains two sub-fields (at most) of different types.
   *
   * @param [name] the name of the event.
   * @param [field1] the schema for the first sub-field.
   * @param [field2] the schema for the second sub-field.
   * @param [description] human-readable description of the field that will be used in the generated metadata.
   */
  @JvmStatic
  @JvmOverloads
  fun <T1, T2> Object(name: String, field1: EventField<T1>, field2: EventField<T2>, description: String? = null): ObjectEventField2<T1, T2> = ObjectEventField2(
    name, description, field1, field2)

  /**
   * An event field representing object data that contains three sub-fields (at most) of different types.
   *
   * @param [name] the name of the event.
   * @param [field1] the schema for the first sub-field.
   * @param [field2] the schema for the second sub-field.
   * @param [field3] the schema for the third sub-field.
   * @param [description] human-readable description of the field that will be used in the generated metadata.
   */
  @JvmStatic
  @JvmOverloads
  fun <T1, T2, T3> Object(
    name: String, field1: EventField<T1>, field2: EventField<T2>, field3: EventField<T3>, description: String? = null
  ): ObjectEventField3<T1, T2, T3> = ObjectEventField3(name, description, field1, field2, field3)

  /**
   * An event field representing object data with a freeform set of sub-fields specified in [creator].
   * @param [name] the name of the event.
   * @param [description] human-readable description of the field that will be used in the generated metadata.
   * @param [creator] a function creating the [FieldListDescription] that defines the arbitrary structure of the object data.
   */
  @JvmStatic
  @JvmOverloads
  fun <D : FieldListDescription> Object(name: String, creator: () -> D, description: String? = null): ObjectEventField<D> =
    ObjectEventField(name, description, creator)

  /**
   * An event field representing List<Object> data. Each object contains only one sub-field of the specified [field] type.
   *
   * @param [name] the name of the event.
   * @param [field] the schema for the sub-field.
   * @param [description] human-readable description of the field that will be used in the generated metadata.
   */
  @JvmStatic
  @JvmOverloads
  fun <T> ObjectList(name: String, field: EventField<T>, description: String? = null): ObjectListEventField1<T> = ObjectListEventField1(
    name, description, field)

  /**
   * An event field representing List<Object> data. Each object contains two sub-fields (at most) of different types.
   *
   * @param [name] the name of the event.
   * @param [field1] the schema for the first sub-field.
   * @param [field2] the schema for the second sub-field.
   * @param [description] human-readable description of the field that will be used in the generated metadata.
   */
  @JvmStatic
  @JvmOverloads
  fun <T1, T2> ObjectList(name: String, field1: EventField<T1>, field2: EventField<T2>, description: String? = null): ObjectListEventField2<T1, T2> = ObjectListEventField2(
    name, description, field1, field2)

  /**
   * An event field representing List<Object> data. Each object contains three sub-fields (at most) of different types.
   *
   * @param [name] the name of the event.
   * @param [field1] the schema for the first sub-field.
   * @param [field2] the schema for the second sub-field.
   * @param [field3] the schema for the third sub-field.
   * @param [description] human-readable description of the field that will be used in the generated metadata.
   */
  @JvmStatic
  @JvmOverloads
  fun <T1, T2, T3> ObjectList(
    name: String, field1: EventField<T1>, field2: EventField<T2>, field3: EventField<T3>, description: String? = null
  ): ObjectListEventField3<T1, T2, T3> = ObjectListEventField3(name, description, field1, field2, field3)

  /**
   * An event field representing List<Object> data with freeform objects.
   * @param [name] the name of the event.
   * @param [description] human-readable description of the field that will be used in the generated metadata.
   * @param [creator] a function creating the [FieldListDescription] that defines the arbitrary structure of the objects in the list.
   */
  @JvmStatic
  @JvmOverloads
  fun <D : FieldListDescription> ObjectList(name: String, creator: () -> D, description: String? = null): ObjectListEventField<D> =
    ObjectListEventField(name, description, creator)
}
