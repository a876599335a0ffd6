/*
 * Persisted state mapping each ship id to its recent info, with custom serializers for keys and
 * values.
 */
package com.jetbrains.toolbox.fleet.core

import kotlinx.serialization.Serializable

@Serializable
internal data class ShipsStateData(
  val ships: MutableMap<@Serializable(ShipIdSerializer::class) ShipId, @Serializable(RecentShipInfoSerializer::class) RecentShipInfo>
)
