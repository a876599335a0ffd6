package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.DefaultApplicationQuality
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Which builds a channel updates to: its quality (release, EAP ...), a pinned major version when
 * one is set, and the update that last failed, if any.
 */
@Serializable
data class UpdateFilter(
    @SerialName("channel_name") val channelName: ApplicationType? = null,
    val quality: ApplicationQuality = DefaultApplicationQuality,
    @SerialName("major_version") val majorVersion: ApplicationMajorVersion? = null,
    @SerialName("failed_update") val failedUpdate: FailedUpdate? = null,
)
