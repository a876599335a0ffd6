package com.jetbrains.toolbox.tools

/**
 * Names the fallback deserializers bound in the container.
 */
enum class DefaultDeserializer {
  Extension,
}
