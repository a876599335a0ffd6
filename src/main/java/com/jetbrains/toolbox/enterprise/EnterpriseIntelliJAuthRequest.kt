/*
 * Carries the token, callback URL and token, and renewal flag; the token is private.
 */
package com.jetbrains.toolbox.enterprise

data class EnterpriseIntelliJAuthRequest(
  private val token: String,
  val callbackUrl: String,
  val callbackToken: String,
  val requireNew: Boolean
)
