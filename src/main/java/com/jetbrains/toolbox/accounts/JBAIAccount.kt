/*
 * Serializable account, tagged "jba-ai-account" for polymorphic encoding, that pairs a wrapped
 * JetBrains account with a license id and takes its other values from it.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.common.serialization.DurationAsWholeSecondsSerializer
import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import kotlin.time.Duration
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("jba-ai-account")
data class JBAIAccount(
  private val jba: JetBrainsAccount,
  private val licenseId: String,
) : Account() {
  // Derived from the wrapped JetBrains account unless stored explicitly
  override val id: String = "${jba.id}-$licenseId"
  val fullName: String = jba.fullName
  /**
   * Stored as whole epoch seconds; when absent on decoding, the wrapped account's value is used.
   */
  @Serializable(with = InstantAsEpochSecondsSerializer::class) val lastRefreshedAt: Instant? = jba.lastRefreshedAt
  /**
   * Encoded as whole seconds.
   */
  @Serializable(with = DurationAsWholeSecondsSerializer::class) override val refreshExpiresIn: Duration? = jba.refreshExpiresIn
}
