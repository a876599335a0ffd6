/*
 * Base for serializers that encode a value as a single string through two supplied conversion
 * functions.
 */
package com.jetbrains.toolbox.fleet.core

import kotlinx.serialization.builtins.serializer

/**
 * The two functions must be inverses for a value to survive a round trip.
 */
internal abstract class StringSerializer<T : Any>(private val toString: (T) -> String, private val fromString: (String) -> T) : DataSerializer<T, String>(
  String.serializer()) {
  override fun fromData(data: String): T = fromString(data)

  override fun toData(value: T): String = toString(value)
}
