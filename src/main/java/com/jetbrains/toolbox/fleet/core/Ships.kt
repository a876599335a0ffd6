package com.jetbrains.toolbox.fleet.core

/**
 * Identifies a ship (a running workspace) in the workspace daemon's state file.
 */
data class ShipId(val id: String)

internal class ShipIdSerializer : StringSerializer<ShipId>(ShipId::id, ::ShipId)

/**
 * The kind of a ship, as the daemon names it.
 */
data class ShipType(val type: String)

/**
 * The daemon's key-value state of a ship.
 */
data class ShipState(val data: Map<String, String>)

data class ShipVersion(val version: String)

data class ShipSignature(val signature: String)
