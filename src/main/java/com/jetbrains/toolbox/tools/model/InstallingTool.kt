/*
 * A serializable EphemeralTool record holding a tool's id, name, version name, build number and
 * icon, with a secondary constructor that fills these directly from a ToolBuild.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.platform.image.ImageId
import com.jetbrains.toolbox.tools.image.PersistentImageIdSerializer
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class InstallingTool(
    override val toolId: ApplicationType,
    override val toolName: String,
    override val versionName: String,
    override val buildNumber: BuildNumber,
    override val ordinalBuildNumber: BuildNumber?,
    @Serializable(with = PersistentImageIdSerializer::class)
    @Contextual
    override val icon: ImageId?,
    override val extensions: List<ToolExtension> = emptyList()
) : EphemeralTool {
    /**
     * The ToolBuild fields map one-to-one, with the build number taken from build.build.id.
     * ordinalBuildNumber is always null here, so any caller that needs it must use the primary
     * constructor.
     */
    constructor(
        build: ToolBuild,
        extensions: List<ToolExtension> = emptyList()
    ) : this(
        toolId = build.tool.applicationType,
        toolName = build.tool.name,
        versionName = build.version.name,
        buildNumber = build.build.id,
        ordinalBuildNumber = null,
        icon = build.version.icon,
        extensions = extensions,
    )

    object Factory
}
