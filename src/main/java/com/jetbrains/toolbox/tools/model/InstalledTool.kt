package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.feed.AdditionalInstallAction
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.FileAssociationsSupport
import com.jetbrains.toolbox.platform.image.ImageId
import com.jetbrains.toolbox.tools.image.PersistentImageIdSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonNames
import okio.Path

/**
 * Keys launchCommand and launchArguments are also accepted when decoding, into the Default fields.
 * childTools is Transient, so it is never written and always comes back empty after decoding.
 * Fields with defaults may be absent from the JSON; icon paths and images go through the custom
 * serializers named on them.
 */
@Serializable
data class InstalledTool(
    override val toolId: ApplicationType,
    override val toolName: String,
    @Serializable(with = PersistentImageIdSerializer::class)
    override val icon: ImageId?,
    @Serializable(with = PersistentImageIdSerializer::class)
    val bundledIcon: ImageId? = null,
    override val versionName: String,
    val majorVersion: ApplicationMajorVersion?,
    override val buildNumber: BuildNumber,
    override val ordinalBuildNumber: BuildNumber?,
    @Serializable(with = OkioPathSerializer::class)
    @JsonNames("launchCommand")
    val launchCommandDefault: Path?,
    @JsonNames("launchArguments")
    val launchArgumentsDefault: List<String> = emptyList(),
    val supportsRemoteDevelopment: Boolean?,
    @Serializable(with = OkioPathSerializer::class)
    val javaPath: Path?,
    val propertiesDetected: Boolean,
    val fileAssociationsSupport: FileAssociationsSupport? = null,
    val postInstall: AdditionalInstallAction = AdditionalInstallAction(),
    val preUninstall: AdditionalInstallAction = AdditionalInstallAction(),
    @Transient val childTools: List<ChildTool> = emptyList(),
    override val extensions: List<ToolExtension> = emptyList(),
) : EphemeralTool {
    object Factory
}

// The extension forms take other JVM names, as they would clash with the two-argument forms.

const val CHANNEL_HISTORY_LIMIT = 10

/**
 * The channel's custom name, or the tool name if the channel has none
 */
fun displayNameWithoutVersion(channel: Channel, tool: EphemeralTool): String =
    channel.customName ?: tool.toolName

/**
 * The channel's custom name, or the tool name followed by its version name if the channel has none
 */
fun displayNameWithVersion(channel: Channel, tool: EphemeralTool): String =
    channel.customName ?: "${tool.toolName} ${tool.versionName}"

/**
 * The channel's custom name, or the tool name followed by its version name if the channel has none
 */
@JvmName("channelDisplayNameWithVersion")
fun Channel.displayNameWithVersion(tool: EphemeralTool): String = displayNameWithVersion(this, tool)

/**
 * The channel's custom name, or the tool name if the channel has none
 */
@JvmName("channelDisplayNameWithoutVersion")
fun Channel.displayNameWithoutVersion(tool: EphemeralTool): String = displayNameWithoutVersion(this, tool)
