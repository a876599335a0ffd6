/*
 * Holds OAuth client settings and relative API paths used during sign-in and profile lookup; each
 * value is an inline getter returning a literal, so no backing field is stored.
 */
package com.jetbrains.toolbox.gateway.spaceport.auth

object SpaceportAccountConstants {
  val SPACEPORT_OAUTH_CLIENT_ID: String inline get() = "YOUR_OAUTH_CLIENT_ID"
  val SPACEPORT_OAUTH_SECRET: String inline get() = "YOUR_OAUTH_CLIENT_SECRET"
  /**
   * The escaped dollar keeps a literal $fields query parameter instead of a Kotlin string
   * template, so only the listed fields are requested.
   */
  val SPACEPORT_PROFILE_INFO_URL: String inline get() = "/api/http/team-directory/profiles/me?\$fields=username,name"
  val SPACEPORT_ORGANIZATION_INFO_URL: String inline get() = "/api/http/organization?\$fields=logoId,name"
  val SPACEPORT_AVATAR_URL: String inline get() = "d/"
  val SPACEPORT_OAUTH_REDIRECT_URI: String inline get() = "jetbrains://gateway/spaceport/auth"
  val SPACEPORT_OAUTH_SCOPE: String inline get() = "**"
}
