/*
 * A ServiceV2 subtype, serialized under the "license-vault" tag, that holds only a URL string.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("license-vault")
data class LicenseVaultServiceV2(
    val url: String
) : ServiceV2()
