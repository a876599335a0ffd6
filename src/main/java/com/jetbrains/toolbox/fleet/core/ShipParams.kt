/*
 * Holds a ship's parameters as one config string, stored as-is when serialized.
 */
package com.jetbrains.toolbox.fleet.core

data class ShipParams(val config: String)
