package com.jetbrains.toolbox.resharper.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Top-level packages DTO holding the host information.
 */
@Serializable
data class PackagesDto(
    @SerialName("HostInfo") val hostInfo: HostInfo = HostInfo()
) {
    /**
     * Every field defaults to empty, so missing keys still decode; a Wave of "12" gives wave 12,
     * while "x" gives 0.
     */
    @Serializable
    data class HostInfo(
        @SerialName("ShortName") val shortName: String = "",
        @SerialName("Hive") val hive: String = "",
        /** Wave as received, kept as text. */
        @SerialName("Wave") val waveString: String = ""
    ) {
        /** Wave as a number, or 0 when [waveString] is not a valid integer. */
        val wave: Int get() = waveString.toIntOrNull() ?: 0
    }
}
