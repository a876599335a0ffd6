/*
 * Serializable value pairing an ISO-format string with a Long timestamp, kept together.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class Datetime(
  val iso: String,
  val timestamp: Long,
)
