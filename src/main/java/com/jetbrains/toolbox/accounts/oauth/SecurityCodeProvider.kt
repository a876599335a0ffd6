/*
 * Creates and holds the random values for an OAuth authorization request: a UUID state and a PKCE
 * code verifier with its S256 challenge. Each new call replaces the held value, so the verifier
 * must be read after the matching newCodeChallenge.
 */
package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.common.security.sha256
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import org.tinylog.kotlin.Logger

class SecurityCodeProvider(
  codeVerifier: String = "",
  state: String = ""
) {
  var codeVerifier: String = codeVerifier
    private set

  var state: String = state
    private set

  fun newState() {
    Logger.debug("New OAuth state")
    state = generateState()
  }

  fun newCodeChallenge(): String {
    codeVerifier = generateCodeVerifier()
    val bytes = codeVerifier.toByteArray()
    // SHA-256 gives 32 bytes, which encode to 44 base64url characters with one trailing pad that
    // trimEnd removes, leaving 43.
    return Base64.getUrlEncoder().encodeToString(bytes.sha256()).trimEnd('=')
  }

  private fun generateState(): String = UUID.randomUUID().toString()

  private fun generateCodeVerifier(): String {
    val secureRandom = SecureRandom()
    // 64 random bytes encode without padding to an 86-character verifier.
    val bytes = ByteArray(64)
    secureRandom.nextBytes(bytes)
    val builder = StringBuilder()
    val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    builder.append(encoded)
    return builder.toString()
  }
}
