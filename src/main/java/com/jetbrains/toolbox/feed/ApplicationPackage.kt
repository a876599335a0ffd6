/*
 * Describes one downloadable package entry of a feed, decoded from JSON by kotlinx.serialization,
 * with its url, command, arguments, desktop entries and icon path read through
 * FeedInterningStringSerializer.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Fields with defaults may be missing from the JSON and then take those defaults. Snake_case keys
 * map through SerialName, so "strip_directories": 2 gives stripDirectories = 2. Requirements stay
 * as an undecoded JsonObject.
 */
@Serializable
data class ApplicationPackage(
    val os: RemoteOs,
    val type: ApplicationPackageType,
    @Serializable(with = FeedInterningStringSerializer::class)
    val url: String,
    val size: Long,
    val auth: Authenticator? = null,
    val checksums: List<RemoteChecksum> = emptyList(),
    @SerialName("strip_directories")
    val stripDirectories: Int = 0,
    @Serializable(with = FeedInterningStringSerializer::class)
    val command: String = "",
    val arguments: List<@Serializable(with = FeedInterningStringSerializer::class) String> = emptyList(),
    val requirements: JsonObject? = null,
    @SerialName("desktop_file_additional_entries")
    val dotDesktopExtraEntries: Map<@Serializable(with = FeedInterningStringSerializer::class) String, @Serializable(
        with = FeedInterningStringSerializer::class
    ) String> = emptyMap(),
    @SerialName("icon_path")
    @Serializable(with = FeedInterningStringSerializer::class)
    val iconPath: String? = null,
)
