/*
 * Serializable inline string wrapper, used as the key of the cached license map.
 */
package com.jetbrains.toolbox.licensing

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class LicenseSource(private val value: String)
