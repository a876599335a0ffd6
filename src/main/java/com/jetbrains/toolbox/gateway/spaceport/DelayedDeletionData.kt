/*
 * Serializable record holding a deletion message and a nested Datetime under deleteAt.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class DelayedDeletionData(
  val deletionMessage: String,
  val deleteAt: Datetime,
)
