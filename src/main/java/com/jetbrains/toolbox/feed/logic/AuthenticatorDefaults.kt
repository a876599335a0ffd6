/*
 * Holds preset Authenticator values, each built from a name and a token string.
 */
package com.jetbrains.toolbox.feed.logic

import com.jetbrains.toolbox.feed.Authenticator

internal object AuthenticatorDefaults {
  val Enterprise = Authenticator("enterprise", "access_token")
  private val JBA = Authenticator("jetbrains_account", "id_token")
}
