/*
 * Shared JSON helpers: a lenient parser that ignores unknown keys, a reader from UTF-8 bytes to an
 * object, and a string accessor with a fallback.
 */
package com.jetbrains.toolbox.common

import java.io.ByteArrayInputStream

import kotlin.io.use
import kotlin.text.Charsets

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Gives the default for a null element or JSON null, and throws if the element is not a primitive.
 */
fun JsonElement?.asString(default: String = ""): String = this?.jsonPrimitive?.contentOrNull ?: default

val jsonx = Json { ignoreUnknownKeys = true; isLenient = true; prettyPrint = true }

/**
 * Throws if the bytes are not valid JSON or the root is not an object.
 */
fun parseJsonObject(buf: ByteArray): JsonObject = ByteArrayInputStream(buf).use { stream ->
    jsonx.parseToJsonElement(String(stream.readAllBytes(), Charsets.UTF_8)).jsonObject
}
