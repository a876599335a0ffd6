package com.jetbrains.fus.reporting.schema.generation

import kotlinx.serialization.Serializable

/**
 * The scheme of all event groups that the app records, as the allow-list service receives it.
 */
@Serializable
data class EventsScheme(val buildNumber: String?, val groups: List<GroupDescriptor>)

@Serializable
data class GroupDescriptor(
  val id: String,
  val type: GroupType,
  val version: Int,
  val schema: Set<EventDescriptor>,
  val description: String? = null,
  val fileName: String? = null,
  val recorder: String? = null,
  val plugin: PluginSchemeDescriptor? = null,
)

@Suppress("EnumEntryName")
@Serializable
enum class GroupType { counter, state }

@Serializable
data class EventDescriptor(val event: String, val fields: Set<FieldDescriptor>, val description: String? = null)

/**
 * A field by its [path] (`object.subfield` for the fields of objects) and its validation rules.
 */
@Serializable
data class FieldDescriptor(
  val path: String,
  val value: Set<String>,
  val dataType: FieldDataType = FieldDataType.PRIMITIVE,
  val shouldBeAnonymized: Boolean = false,
  val description: String? = null,
)

@Serializable
enum class FieldDataType { PRIMITIVE, ARRAY }

/**
 * The plug-in that owns a group, when it is not the app itself.
 */
@Serializable
data class PluginSchemeDescriptor(val id: String, val version: String? = null)
