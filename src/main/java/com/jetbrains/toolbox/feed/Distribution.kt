/*
 * Describes one downloadable package of a feed entry as a kotlinx.serialization record: the
 * platform, architecture filter and package type it targets, where to fetch it, how large it is
 * and how to verify it, plus launch, desktop-integration and install/uninstall settings. Most
 * string values, including map keys and list elements, are read and written through
 * FeedInterningStringSerializer.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.Serializable

/**
 * Only platform, archFilter, type, downloadUrl and downloadSize must be present when decoding;
 * every other field falls back to zero, null, an empty collection or a new
 * AdditionalInstallAction. The private platform is still serialized and still counts in the data
 * class's equals and copy.
 */
@Serializable
data class Distribution(
    private val platform: ToolPlatform,
    val archFilter: ArchFilter,
    val type: ApplicationPackageType,
    val stripDirectories: Int = 0,

    @Serializable(FeedInterningStringSerializer::class)
    val command: String? = null,
    val arguments: List<@Serializable(with = FeedInterningStringSerializer::class) String> = emptyList(),

    val embeddedClient: EmbeddedClient? = null,

    @Serializable(FeedInterningStringSerializer::class)
    val downloadUrl: String,

    val downloadSize: Long,
    val auth: Authenticator? = null,
    val checksums: List<RemoteChecksum> = emptyList(),
    val requirements: Map<@Serializable(with = FeedInterningStringSerializer::class) String, Map<@Serializable(with = FeedInterningStringSerializer::class) String, @Serializable(with = FeedInterningStringSerializer::class) String>> = emptyMap(),
    val dotDesktopExtraEntries: Map<@Serializable(with = FeedInterningStringSerializer::class) String, @Serializable(with = FeedInterningStringSerializer::class) String> = emptyMap(),
    val fileAssociationsSupport: FileAssociationsSupport? = null,

    @Serializable(FeedInterningStringSerializer::class)
    val startupWmClass: String? = null,
    val intelliJProperties: IntelliJBuildProperties? = null,

    val postInstall: AdditionalInstallAction = AdditionalInstallAction(),
    val preUninstall: AdditionalInstallAction = AdditionalInstallAction(),

    @Serializable(FeedInterningStringSerializer::class)
    val iconPath: String? = null
)
