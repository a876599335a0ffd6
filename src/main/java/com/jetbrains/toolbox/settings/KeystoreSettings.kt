/*
 * Serializable pair of a keystore location and its password, both of which must be present when
 * decoding.
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.Serializable

@Serializable
data class KeystoreSettings(val location: String, val password: String)
