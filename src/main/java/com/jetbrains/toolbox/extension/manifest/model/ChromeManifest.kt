/*
 * The serialized output uses the field names as keys, except that allowedOrigins is written as
 * allowed_origins because of SerialName.
 */
package com.jetbrains.toolbox.extension.manifest.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChromeManifest(
    private val name: String,
    private val description: String,
    private val path: String,
    private val type: String,
    @SerialName("allowed_origins")
    private val allowedOrigins: List<String>,
) : Manifest
