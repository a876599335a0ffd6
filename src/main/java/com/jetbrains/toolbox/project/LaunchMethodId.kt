/*
 * Wraps a launch method's string id, serialized as the bare string.
 */
package com.jetbrains.toolbox.project

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class LaunchMethodId(
  val id: String,
)
