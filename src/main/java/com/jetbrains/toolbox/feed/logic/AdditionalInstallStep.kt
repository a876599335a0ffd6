/*
 * Builds a command's argument list with every mapping key replaced by its value in each argument,
 * applied in the map's iteration order.
 */
package com.jetbrains.toolbox.feed.logic

import com.jetbrains.toolbox.feed.Command

internal fun Command.getArguments(mappings: Map<String, String>) = arguments.map {
  var result = it
  mappings.forEach { mapping -> result = result.replace(mapping.key, mapping.value) }
  result
}
