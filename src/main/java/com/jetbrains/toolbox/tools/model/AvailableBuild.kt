package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.feed.AdditionalInstallAction
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.Authenticator
import com.jetbrains.toolbox.feed.FileAssociationsSupport
import com.jetbrains.toolbox.feed.IntelliJBuildProperties
import com.jetbrains.toolbox.feed.ReSharperData
import com.jetbrains.toolbox.feed.RemoteChecksum
import com.jetbrains.toolbox.feed.WhatsNew
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.Serializable
import okio.Path

/**
 * Represents an available build.
 */
@Serializable
data class AvailableBuild(
    val id: BuildNumber, // build number of this build
    val whatsNew: WhatsNew?, // What's new highlights
    val type: ApplicationPackageType, // package type of the download
    val stripDirectories: Int, // filesystem implementation detail for unarchiving
    @Serializable(with = OkioPathSerializer::class)
    val command: Path?, // Relative Path to command to start the IDE
    val embeddedClient: EmbeddedClient? = null,
    val downloadUrl: String, // download URL
    val downloadSize: Long, // Size
    val auth: Authenticator?, // Download authentication
    val checksums: List<RemoteChecksum>, // List of checksums
    val arguments: List<String>, // arguments to provide to IDE when running it
    val requirements: Map<String, Map<String, String>>, // nested map of requirements
    val dotDesktopExtraEntries: Map<String, String>, // extra entries to add to .desktop file used on Linux
    val supportsRemoteDevelopment: Boolean? = null, // Whether remote development is supported by this build
    val fileAssociationsSupport: FileAssociationsSupport? = null, // Capabilities of file association support for this build
    val startupWmClass: String? = null, // WM_CLASS value of the tool's windows
    val postInstall: AdditionalInstallAction = AdditionalInstallAction(), // post-install action to run
    val preUninstall: AdditionalInstallAction = AdditionalInstallAction(), // pre-uninstall action to run
    @Serializable(with = OkioPathSerializer::class)
    val iconPath: Path? = null, // icon for desktop representations of the tool (e.g. shortcuts)
    val released: LocalDateTime? = null, // date of release
    val expires: LocalDateTime? = null, // date of expiration
    val intelliJProperties: IntelliJBuildProperties? = null, // if present, it carries info about IntelliJ
    val reSharperData: ReSharperData? = null, // if present, it carries info about ReSharper
) {
    object Factory { }

    // Marked @Serializable because AvailableBuild stores it in embeddedClient, and the outer
    // serializer needs a serializer for every property type. Its command, like the outer one, goes
    // through OkioPathSerializer, since kotlinx.serialization has no built-in serializer for
    // okio.Path. The outer field defaults to null, so input without an embeddedClient entry still
    // decodes. A present entry must still carry command, possibly as null, because that property
    // has no default.
    @Serializable
    data class EmbeddedClient(
        @Serializable(with = OkioPathSerializer::class)
        val command: Path?, // Relative Path to the command that starts the embedded client
    )
}
