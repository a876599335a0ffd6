/*
 * Maps each feed the FeedProvider emits into the tools it offers. Each build is made from its
 * first distribution. Versions whose builds all lack a distribution are dropped, and so are tools
 * left with no versions. Icons are converted through the ImageManager, and a tool that throws
 * while mapping is logged and skipped.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.feed.Build
import com.jetbrains.toolbox.feed.Tool
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.ToolPatch
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.VersionWithBuilds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * The tools that the feed offers for this machine. A build becomes available through its
 * distribution; builds without one and versions without builds are left out.
 */
class FeedAvailableToolSource(
    feedProvider: FeedProvider,
    private val imageManager: ImageManager,
    coroutineScope: CoroutineScope,
) : AvailableToolSource {

    /**
     * Recomputed on every feed value. Because sharing is Eager, collecting starts at once, and the
     * value is an empty list until the first feed maps.
     */
    override val state: StateFlow<Collection<ToolWithVersions>> = feedProvider.feed
        .map { feed -> feed.tools.mapNotNull { tool -> toToolWithVersions(tool) } }
        .stateIn(coroutineScope, SharingStarted.Eagerly, emptyList())

    /**
     * The try covers one tool, so a tool that fails to map drops only itself and the rest of the
     * feed still maps.
     */
    private fun toToolWithVersions(tool: Tool): ToolWithVersions? = try {
        // The tool icon is converted once and serves as the default for every version.
        val icon = tool.icon?.let { imageManager.convert(it) }
        val versions = tool.toolVersions.mapNotNull { version ->
            val builds = version.builds.mapNotNull { it.toAvailableBuild() }
            if (builds.isEmpty()) null
            else VersionWithBuilds(
                AvailableVersion(
                    name = version.name,
                    quality = version.quality,
                    majorVersion = version.majorVersion,
                    icon = version.icon?.let { imageManager.convert(it.value) } ?: icon,
                    whatsNew = version.whatsNew,
                    licensing = version.licensing,
                ),
                builds,
            )
        }
        // A tool whose only build has no distribution gets no builds, then no versions, and so
        // maps to null here.
        if (versions.isEmpty()) null
        else ToolWithVersions(
            AvailableTool(
                applicationType = tool.applicationType,
                name = tool.name,
                supersedes = tool.supersedes,
                vendor = tool.vendor,
                description = tool.description,
                orderValue = tool.orderValue,
                launched = tool.launched,
                homeUrl = tool.homeUrl,
                activation = tool.activation,
                languages = tool.languages,
                licenseAgreement = tool.licenseAgreement,
                freeForNonCommercialUse = tool.freeForNonCommercialUse,
                productOverview = tool.productOverview,
                intelliJProperties = tool.intelliJProperties,
                uninstall = tool.uninstall,
                deprecated = tool.deprecated,
            ),
            versions,
            tool.patches.map(::ToolPatch).toSet(),
        )
    } catch (e: Exception) {
        Logger.warn(e, "Skipping tool ${tool.applicationType.value} that doesn't map")
        null
    }

    private fun Build.toAvailableBuild(): AvailableBuild? {
        // Only the first distribution is used; any others are ignored.
        val distribution = distributions.firstOrNull() ?: return null
        return AvailableBuild(
            id = number,
            whatsNew = whatsNew,
            type = distribution.type,
            stripDirectories = distribution.stripDirectories,
            command = distribution.command?.toPath(),
            embeddedClient = distribution.embeddedClient?.let { AvailableBuild.EmbeddedClient(it.command?.toPath()) },
            downloadUrl = distribution.downloadUrl,
            downloadSize = distribution.downloadSize,
            auth = distribution.auth,
            checksums = distribution.checksums,
            arguments = distribution.arguments,
            requirements = distribution.requirements,
            dotDesktopExtraEntries = distribution.dotDesktopExtraEntries,
            supportsRemoteDevelopment = remoteDevelopment?.canActAsRemoteHost,
            fileAssociationsSupport = distribution.fileAssociationsSupport,
            startupWmClass = distribution.startupWmClass,
            postInstall = distribution.postInstall,
            preUninstall = distribution.preUninstall,
            iconPath = distribution.iconPath?.toPath(),
            released = released,
            expires = expires,
            intelliJProperties = distribution.intelliJProperties,
            reSharperData = reSharperData,
        )
    }
}
