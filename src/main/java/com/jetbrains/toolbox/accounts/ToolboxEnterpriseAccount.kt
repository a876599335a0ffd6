/*
 * Holds an enterprise account record that serializes under the "toolbox-enterprise" tag, storing
 * refresh time and refresh expiry as whole seconds. fromUserDetails decodes a JSON user-details
 * string into the nested class and maps it onto an account for one server, leaving both refresh
 * fields null.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.common.serialization.DurationAsWholeSecondsSerializer
import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Duration

@Serializable
@SerialName("toolbox-enterprise")
data class ToolboxEnterpriseAccount(
  override val id: String,
  override val email: String? = null,
  val fullName: String,
  val tbeServerUrl: String = "",
  val role: String = "",
  @Serializable(with = InstantAsEpochSecondsSerializer::class) val lastRefreshedAt: Instant? = null,
  @Serializable(with = DurationAsWholeSecondsSerializer::class) override val refreshExpiresIn: Duration? = null,
) : Account(), AccountWithEmail {

  /**
   * The match is exact and case-sensitive, so the empty default role or "admin" yields false.
   */
  val isAdmin: Boolean
    get() = role == "ADMIN"

  companion object {

    fun fromUserDetails(userDetails: String, tbeServerUrl: String): ToolboxEnterpriseAccount {
      val parsedUserDetails = jsonx.decodeFromString<ToolboxEnterpriseUserDetails>(userDetails)
      // The account id combines the user id with the server so that accounts on different servers stay distinct
      return ToolboxEnterpriseAccount(
        parsedUserDetails.id + "-" + tbeServerUrl,
        parsedUserDetails.email,
        parsedUserDetails.username,
        tbeServerUrl,
        parsedUserDetails.role,
      )
    }

    @Serializable
    data class ToolboxEnterpriseUserDetails(
      val id: String,
      val email: String? = null,
      val username: String,
      val role: String,
    )
  }
}
