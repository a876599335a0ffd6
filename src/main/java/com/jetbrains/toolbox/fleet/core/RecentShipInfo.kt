/*
 * Holds a recent Fleet project's type, parameters, state, optional bundle descriptor and metadata
 * map, with value-based equality over all five fields.
 */
package com.jetbrains.toolbox.fleet.core

/**
 * Info about recent Fleet project
 */
class RecentShipInfo(
  val shipType: ShipType,
  val shipParams: ShipParams,
  val shipState: ShipState,
  val shipBundleDescriptor: ShipDescriptor?,
  val meta: Map<String, String>
) {
  override fun toString(): String =
    "RecentShipInfo(shipType=$shipType, shipParams=$shipParams, shipState=$shipState, shipBundleDescriptor=$shipBundleDescriptor, meta=$meta)"

  /**
   * Combines the fields with the usual multiply-by-31 scheme, and a null descriptor contributes 0;
   * any field added to equals must also be added here.
   */
  override fun hashCode(): Int {
    var result = shipType.hashCode()
    result = result * 31 + shipParams.hashCode()
    result = result * 31 + shipState.hashCode()
    result = result * 31 + (shipBundleDescriptor?.hashCode() ?: 0)
    result = result * 31 + meta.hashCode()
    return result
  }

  /**
   * Compares the fields in the same order that hashCode hashes them.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is RecentShipInfo) return false
    if (shipType != other.shipType) return false
    if (shipParams != other.shipParams) return false
    if (shipState != other.shipState) return false
    if (shipBundleDescriptor != other.shipBundleDescriptor) return false
    if (meta != other.meta) return false
    return true
  }
}
