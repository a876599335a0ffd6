/*
 * Describes a ship bundle by name, version, layers, optional signature and metadata.
 */
package com.jetbrains.toolbox.fleet.core

data class ShipDescriptor(
  val name: String,
  val version: ShipVersion,
  val layers: Map<Any, Any>,
  val signature: ShipSignature?,
  val meta: Map<String, String>
)
