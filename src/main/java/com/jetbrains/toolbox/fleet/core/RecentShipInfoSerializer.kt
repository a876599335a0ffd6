/*
 * Maps RecentShipInfo to and from its flat serializable form, wrapping or unwrapping type, params
 * and state while passing descriptor and meta through unchanged.
 */
package com.jetbrains.toolbox.fleet.core

internal class RecentShipInfoSerializer : DataSerializer<RecentShipInfo, RecentShipInfoSerializable>(RecentShipInfoSerializable.serializer()) {
  /**
   * Rebuilds the typed value classes from the stored raw strings and map.
   */
  override fun fromData(data: RecentShipInfoSerializable): RecentShipInfo =
    RecentShipInfo(
      ShipType(data.shipType),
      ShipParams(data.shipParams),
      ShipState(data.shipState),
      data.shipBundleDescriptor,
      data.meta
    )

  /**
   * Arguments are positional, so their order must follow the RecentShipInfoSerializable
   * constructor.
   */
  override fun toData(value: RecentShipInfo): RecentShipInfoSerializable =
    RecentShipInfoSerializable(
      value.shipType.type,
      value.shipParams.config,
      value.shipState.data,
      value.shipBundleDescriptor,
      value.meta
    )
}
