/*
 * Serializable popup request holding an X/Y position and a display number; display is private but
 * still serialized.
 */
package com.intellij.station.comms.common.services

import kotlinx.serialization.Serializable

@Serializable
data class ProjectPopupRequest(
  val positionX: Int,
  val positionY: Int,
  private val display: Int
)
