/*
 * Turns an encoded install command string into InstallCommands by giving InstallCommands.decode a
 * parser that reads bytes as JSON text and converts the tree into plain Kotlin maps, lists and
 * scalars. Every failure is logged and reported as null rather than thrown.
 */
@file:JvmName("InstallCommandFactoryKt")

package com.jetbrains.toolbox.installCommands

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import org.tinylog.kotlin.Logger

class InstallCommandFactory {

  private val json = Json {
    ignoreUnknownKeys = true
    isLenient = true
    explicitNulls = false
  }

  fun create(commandBase64: String): InstallCommands? {
    return try {
      Logger.info("Decoding install command: $commandBase64")
      val decodedCommand = InstallCommands.decode(commandBase64) { bytes ->
        @Suppress("UNCHECKED_CAST")
        json.parseToJsonElement(bytes.decodeToString()).getExtractedContent() as Map<String, Any>
      }

      Logger.info("Decoded install command: $decodedCommand")
      decodedCommand
    } catch (e: Throwable) {
      Logger.warn(e, "Failed to decode install command")
      null
    }
  }
}

internal fun JsonElement.getExtractedContent(): Any? {
  return when (this) {
    is JsonPrimitive -> if (this.jsonPrimitive.isString) {
      this.jsonPrimitive.content
    } else {
      // Non-string primitives take the first type that parses, so 42 becomes Int, 3000000000
      // becomes Long, true becomes Boolean and 1.5 becomes Float; JsonNull matches none of these
      // and contentOrNull gives null.
      this.jsonPrimitive.booleanOrNull
        ?: this.jsonPrimitive.intOrNull
        ?: this.jsonPrimitive.longOrNull
        ?: this.jsonPrimitive.floatOrNull
        ?: this.jsonPrimitive.doubleOrNull
        ?: this.jsonPrimitive.contentOrNull
    }
    is JsonObject -> this.jsonObject.entries.associate { it.key to it.value.getExtractedContent() }
    is JsonArray -> this.jsonArray.map { it.getExtractedContent() }
    else -> null
  }
}
