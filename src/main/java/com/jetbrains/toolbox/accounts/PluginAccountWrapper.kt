/*
 * Wraps a plugin's own account as a serializable Account, storing refresh timing in whole seconds
 * and taking its id from the wrapped account.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.common.serialization.DurationAsWholeSecondsSerializer
import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Duration

@Serializable
@SerialName("plugin-account-wrapper")
data class PluginAccountWrapper<JavaPluginAccount>(
  @Serializable(InstantAsEpochSecondsSerializer::class)
  val lastRefreshedAt: Instant?,
  @Serializable(DurationAsWholeSecondsSerializer::class)
  override val refreshExpiresIn: Duration?,
  @Contextual
  val javaPluginAccount: JavaPluginAccount
) : Account() where JavaPluginAccount : com.jetbrains.toolbox.api.core.auth.Account {

  /**
   * Has no backing field, so it is not serialized and always follows the wrapped account's id.
   */
  override val id: String
    get() = javaPluginAccount.id
}
