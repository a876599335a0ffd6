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
) {
    /**
     * A version is followed when it is of the channel's quality, or of a more stable one unless the
     * quality avoids better ones, and of the pinned major version when one is set.
     */
    fun acceptsTool(version: AvailableVersion): Boolean {
        val qualityMatches = if (quality.avoidBetterQualities) version.quality.order == quality.order
                             else version.quality.order <= quality.order
        return qualityMatches && (majorVersion == null || version.majorVersion == majorVersion)
    }

    /**
     * Every build of a followed version can be updated to on request.
     */
    fun acceptsUpdate(build: AvailableBuild): Boolean = true

    /**
     * The update offered by default leaves out a build that the user skipped (or rolled back from), and
     * the builds before it.
     */
    fun acceptsDefaultUpdate(build: AvailableBuild): Boolean =
        failedUpdate?.takeIf { it.reason == FailedUpdate.Reason.Cancelled }?.let { build.id > it.buildNumber } != false
}
