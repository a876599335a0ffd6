/*
 * Serializable account record holding profile and organization fields, from which it derives the
 * id, full name and host domain once, at construction.
 */
package com.jetbrains.toolbox.gateway.spaceport.auth

import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.api.core.auth.Account
import kotlinx.serialization.Serializable
import okhttp3.HttpUrl.Companion.toHttpUrl

@Serializable
data class SpaceportAccount(
  private val _id: String,
  val firstName: String,
  val lastName: String,
  val username: String,
  val organizationName: String,
  val organizationLogo: DataUrl? = null,
  val instanceUrl: String,
) : Account {
  override val id: String = _id
  override val fullName: String = "$firstName $lastName"
  val domain: String = instanceUrl.toHttpUrl().host
}
