@file:UseSerializers(FeedInterningStringSerializer::class)

package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.UseSerializers

/**
 * Returns [MaxApplicationMajorVersion] if the receiver is null, otherwise returns the receiver.
 */
fun ApplicationMajorVersion?.orMax() = this ?: MaxApplicationMajorVersion

/**
 * A version that is greater than any other version.
 */
val MaxApplicationMajorVersion = ApplicationMajorVersion("", Int.MAX_VALUE)
