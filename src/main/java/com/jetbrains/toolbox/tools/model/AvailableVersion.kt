/*
 * Holds one release offered for install, with its name, quality and major version plus an optional
 * icon, what's-new notes and licensing, serializable through kotlinx.serialization.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.feed.RemoteFeedItemLicensing
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.platform.image.ImageId
import kotlinx.serialization.Serializable

/**
 * No property has a default, so with default decoder settings every key must be present, even if
 * null.
 */
@Serializable
data class AvailableVersion(
    val name: String,
    val quality: ApplicationQuality,
    val majorVersion: ApplicationMajorVersion,
    val icon: ImageId?,
    val whatsNew: WhatsNew?,
    val licensing: RemoteFeedItemLicensing?,
) {
    object Factory
}
