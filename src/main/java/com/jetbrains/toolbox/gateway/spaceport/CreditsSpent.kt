/*
 * Serializable record of credit usage totals, where only spendingRate may be missing on decode, in
 * which case it defaults to null.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
internal data class CreditsSpent(
  val totalCredits: Double,
  val totalDurationSeconds: Int,
  val totalCalculatedAt: Datetime,
  val spendingRate: SpendingRate? = null,
  val spentInHotPool: Double,
)
