/*
 * Holds a full name and a version string as a serializable value with the serial name
 * "updateInfo".
 */
package com.intellij.station.comms.common.updates

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("updateInfo")
data class UpdateInfo(
  val fullName: String,
  val version: String,
)
