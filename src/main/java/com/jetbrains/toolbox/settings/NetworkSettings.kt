/*
 * Holds serializable network settings: download and connect timeouts, stored as whole
 * milliseconds, plus optional keystore settings.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.serialization.DurationAsWholeMillisecondsSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Duration

/**
 * Fields missing from the input fall back to zero timeouts and a null keystore.
 */
@Serializable
data class NetworkSettings(
    @SerialName("download_timeout")
    @Serializable(DurationAsWholeMillisecondsSerializer::class)
    val timeout: Duration = Duration.ZERO,
    @SerialName("connect_timeout")
    @Serializable(DurationAsWholeMillisecondsSerializer::class)
    val connectTimeout: Duration = Duration.ZERO,
    val keystore: KeystoreSettings? = null,
)
