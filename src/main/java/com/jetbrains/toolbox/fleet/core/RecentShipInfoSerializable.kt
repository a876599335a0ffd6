/*
 * Flat, serializable shape of a recent ship entry; the descriptor needs a contextual serializer
 * and defaults to null.
 */
package com.jetbrains.toolbox.fleet.core

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
internal data class RecentShipInfoSerializable(
  val shipType: String,
  val shipParams: String,
  val shipState: Map<String, String>,
  @Contextual
  val shipBundleDescriptor: ShipDescriptor? = null,
  val meta: Map<String, String>
)
