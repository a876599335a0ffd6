package com.jetbrains.toolbox.extension.manifest.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Firefox names the allowed add-on ids allowed_extensions.
 */
@Serializable
data class FirefoxManifest(
    private val name: String,
    private val description: String,
    private val path: String,
    private val type: String,
    @SerialName("allowed_extensions")
    private val allowedOrigins: List<String>,
) : Manifest
