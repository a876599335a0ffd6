@file:UseSerializers(serializerClasses = [DurationAsWholeMillisecondsSerializer::class])

package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.serialization.DurationAsWholeMillisecondsSerializer
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.UseSerializers

/**
 * Station mode needs both flags true; clearing either one turns it off.
 */
val InternalSettings.isStationMode: Boolean
    get() = multiWindowMode && showAiChat

val InternalSettings.useStaging: Boolean
    get() = toolFeedSource == ToolFeedSource.STAGING

/**
 * Times are rendered in the system default zone, but the pattern prints no offset.
 */
val TOOLBOX_FORMATTER: DateTimeFormatter = DateTimeFormatter
    .ofPattern("yyyy-MM-dd'T'HH:mm:ss'.'SSS")
    .withZone(ZoneId.systemDefault())
