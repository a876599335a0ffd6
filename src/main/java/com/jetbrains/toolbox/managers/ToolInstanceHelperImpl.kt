/*
 * Builds and refreshes installed-tool records by matching a tool found on disk, or one already
 * known, against the tools in the feed. A detected install's product info picks the feed tool
 * (findTool) and the feed version (findVersion). createInstalledTool and createChannel then turn
 * that into the tool and channel halves of a ToolInstance. The update paths first apply the
 * detected facts (updateToolFromProductInfo) and then layer feed data on top. The private helpers
 * share no mutable state beyond the injected services, so each call works only on the values
 * passed in and returns new copies.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.AdditionalInstallAction
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.BuildMapper
import com.jetbrains.toolbox.feed.Flavor
import com.jetbrains.toolbox.getExpanded
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.intellij.IntelliJDefaultDirectoryProvider
import com.jetbrains.toolbox.intellij.IntelliJToolExtension
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.customVmOptionsPath
import com.jetbrains.toolbox.intellij.vmoptions.defaultVmOptionsPath
import com.jetbrains.toolbox.intellij.vmoptions.getIDEDirectories
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.shell.ShellLaunchersToolExtensionFactory
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelHistory
import com.jetbrains.toolbox.tools.model.ClientToolExtension
import com.jetbrains.toolbox.tools.model.DetectedToolInstance
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ProductInfo
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.UpdateFilter
import com.jetbrains.toolbox.tools.model.VersionWithBuilds
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * Implements ToolInstanceHelper using injected services for icons, time, VM options files, shell
 * launchers, build ordinals and IntelliJ default directories; the OS type is fixed at construction
 * and decides how product-info paths are resolved.
 */
internal class ToolInstanceHelperImpl(
    private val imageManager: ImageManager,
    private val clock: Clock,
    private val os: OS.Type,
    private val vmOptionsManager: VmOptionsManager,
    private val shellLaunchersExtensionFactory: ShellLaunchersToolExtensionFactory,
    private val fileSystem: FileSystem,
    private val buildMapper: BuildMapper,
    private val intelliJDefaultDirectoryProvider: IntelliJDefaultDirectoryProvider
) : ToolInstanceHelper {

    /**
     * Matches a bare version suffix such as "3.2.1" or "3.2.1 Beta"; createChannel uses it to
     * decide whether a Mac app name differs from the tool name only by its version.
     */
    private val versionSuffixRegex = Regex("\\d+(\\.\\d+)*( (EAP|RC|Patch|Preview|Canary|Beta))?")

    // Paths in the product info are relative to this directory inside the installation
    private val relativeProductInfoPath = when (os) {
        OS.Type.Mac -> {
            "Contents/Resources/".toPath()
        }
        // On Linux and Windows, product-info paths are resolved against the installation root
        // itself.
        OS.Type.Linux, OS.Type.Windows -> ".".toPath()
    }

    /**
     * Captures the leading letters of a data directory name followed by digits and dots, so
     * "Abc12.3" yields "Abc"; see baseName.
     */
    private val dataDirectoryNameRegex = Regex("([a-zA-Z]+)[0-9.]+")

    /**
     * Returns null, after logging a warning, when findTool finds no feed tool. The installed tool
     * is built first because createChannel needs it to locate the default VM options file.
     */
    override suspend fun createToolInstanceFromDetected(
        detectedToolInstance: DetectedToolInstance,
        availableTools: AvailableTools
    ): ToolInstance? {
        val versions = findTool(availableTools, detectedToolInstance.productInfo) ?: run {
            Logger.warn("No matching available tool found for '${detectedToolInstance.installationDirectory}'")
            return null
        }
        val installedTool = createInstalledTool(versions, detectedToolInstance)
        return ToolInstance(
            channel = createChannel(detectedToolInstance, versions, installedTool),
            tool = installedTool,
        )
    }

    /**
     * Looks up the build by exact id across all versions and takes the first hit; a build number
     * missing from the feed gives a null build, and the public overload then falls back to
     * product-info values.
     */
    private suspend fun createInstalledTool(
        toolWithVersions: ToolWithVersions,
        detectedToolInstance: DetectedToolInstance,
    ): InstalledTool {
        val version = findVersion(toolWithVersions.versions, detectedToolInstance.productInfo)
        val build = toolWithVersions.versions.flatMap {
            it.builds
        }.filter {
            it.id == detectedToolInstance.productInfo.buildNumber
        }.firstOrNull()

        return createInstalledTool(detectedToolInstance, toolWithVersions.tool, version, build)
    }

    /**
     * Combines the detected product info with optional feed version and build. Where both could
     * supply a value, the detected icon and launcher win over feed data, while build-only fields
     * stay null when no build matched.
     */
    override suspend fun createInstalledTool(
        detectedToolInstance: DetectedToolInstance,
        availableTool: AvailableTool,
        version: AvailableVersion?,
        build: AvailableBuild?
    ): InstalledTool {
        val productInfo = detectedToolInstance.productInfo

        // An icon shipped with the install is converted and preferred; the feed version's icon is
        // used only when there is none or the conversion gives null.
        val icon = detectedToolInstance.iconPath?.let { imageManager.convert(it) } ?: version?.icon
        // Launcher paths in product info are relative to relativeProductInfoPath, so on Mac a path
        // like "../MacOS/app" resolves and normalizes to "Contents/MacOS/app". Only the first
        // launch entry is used.
        val launchCommand = productInfo.launch.firstOrNull()?.launcherPath?.let { relativeProductInfoPath.resolve(it.toPath()).normalized() }
        // The feed build's default config directories, when present, are passed to override on the
        // directories computed from product info.
        val defaultIDEDirectories = intelliJDefaultDirectoryProvider.directories(productInfo).override(
            build?.intelliJProperties?.defaultConfigDirectories)

        // Marks the tool as propertiesDetected, which later lets updateInstalledTool refresh
        // version names from the feed. The extensions list drops each null entry, so the IntelliJ,
        // shell launcher and client extensions appear only when their source exists. The client
        // command falls back to the detected launcher.
        return InstalledTool(
            toolId = availableTool.applicationType,
            toolName = availableTool.name,
            icon = icon,
            versionName = version?.name ?: productInfo.version,
            majorVersion = version?.majorVersion,
            buildNumber = productInfo.buildNumber,
            ordinalBuildNumber = buildMapper.getOrdinalBuildNumber(availableTool.applicationType, productInfo.buildNumber),
            launchCommandDefault = launchCommand,
            supportsRemoteDevelopment = build?.supportsRemoteDevelopment,
            javaPath = productInfo.launch.firstOrNull()?.javaExecutablePath?.let { relativeProductInfoPath.resolve(it.toPath()).normalized() },
            propertiesDetected = true,
            fileAssociationsSupport = build?.fileAssociationsSupport,
            postInstall = build?.postInstall ?: AdditionalInstallAction(),
            preUninstall = build?.preUninstall ?: AdditionalInstallAction(),
            extensions = listOfNotNull(
                defaultIDEDirectories?.let { IntelliJToolExtension(it) },
                shellLaunchersExtensionFactory.createFrom(availableTool),
                build?.embeddedClient?.let { ClientToolExtension(it.command ?: launchCommand) }
            ),
        )
    }

    /**
     * Creates a fresh channel for a detected install, recording Detected as the source and the
     * current clock time, then attaches IntelliJ VM option data.
     */
    private suspend fun createChannel(
        detectedToolInstance: DetectedToolInstance,
        feedToolWithVersions: ToolWithVersions,
        installedTool: InstalledTool
    ): Channel {
        val feedVersion = findVersion(feedToolWithVersions.versions, detectedToolInstance.productInfo)

        // On Mac the install directory is an app bundle, so ".app" is stripped before comparing
        // with the feed tool name.
        val appName = detectedToolInstance.installationDirectory.name.removeSuffix(".app")
        // Example: the tool "Tool X" installed as "Tool X 3.2.1.app" gives suffix "3.2.1", which
        // matches, so there is no custom name. "Tool X Work.app" keeps "Tool X Work" as the
        // channel name. Other OSes never get a custom name.
        val customName = if (os == OS.Type.Mac && feedToolWithVersions.tool.name != appName) {
            // If only a version suffix follows the tool name, use the default name,
            // otherwise keep the app name as the channel name
            appName.takeUnless {
                versionSuffixRegex.matches(it.removePrefix(feedToolWithVersions.tool.name + " "))
            }
        } else null

        // The update filter starts at the quality of the matched feed version; without a match the
        // default filter is used.
        val filter = if (feedVersion != null) {
            UpdateFilter(quality = feedVersion.quality)
        } else {
            UpdateFilter()
        }

        // qualityFilterDetected is set so that updateChannel may later raise the filter when a
        // higher-quality version is detected.
        var channel = Channel(
            customName = customName,
            updateFilter = filter,
            installationDirectory = detectedToolInstance.installationDirectory,
            qualityFilterDetected = true,
            history = ChannelHistory(source = InstallSource.Detected, installedAt = clock.now())
        )

        channel = updateIntelliJExtension(channel, installedTool, feedToolWithVersions)

        return channel
    }

    /**
     * Keeps the IntelliJChannelExtension consistent with the feed tool. It is removed when the
     * feed tool has no IntelliJ properties, left untouched when already present, and otherwise
     * built once from the VM options file.
     */
    private suspend fun updateIntelliJExtension(
        channel: Channel,
        installedTool: InstalledTool,
        feedToolWithVersions: ToolWithVersions
    ): Channel {

        // Feed tools without IntelliJ properties must not carry IntelliJ channel data, so any such
        // extension is filtered out.
        if (feedToolWithVersions.tool.intelliJProperties == null) {
            return channel.copy(
                extensions = channel.extensions.filter {
                    it !is IntelliJChannelExtension
                },
            )
        }

        // An existing extension is never recomputed here, so values read earlier from the VM
        // options file are kept.
        if (channel.extensions.any { it is IntelliJChannelExtension }) {
            return channel
        }

        // A custom VM options file that exists on disk takes priority; otherwise the tool's
        // default VM options path is read, and defaultVmOptionsLocation records which one was
        // used.
        val usesCustomVmOptionsPath = fileSystem.exists(channel.customVmOptionsPath)

        val vmOptionsPath = if (usesCustomVmOptionsPath) {
            channel.customVmOptionsPath
        } else {
            installedTool.defaultVmOptionsPath
        }

        // When no path is available, no provider is created, xmx stays null and empty
        // IDEDirectories are stored.
        val vmOptions = vmOptionsPath?.let { vmOptionsManager.createProvider(it) }
        val xmx = vmOptions?.xmx?.value
        val ideDirectories = vmOptions?.getIDEDirectories() ?: IDEDirectories()

        return channel.copy(
            extensions = channel.extensions + IntelliJChannelExtension(
                defaultVmOptionsLocation = !usesCustomVmOptionsPath,
                xmx = xmx,
                ideDirectories = ideDirectories,
            ),
        )
    }

    /**
     * Returns the channel unchanged when the tool is not in the feed, so even its IntelliJ
     * extension is left alone. Otherwise it may tighten the quality filter and always passes
     * through updateIntelliJExtension.
     */
    private suspend fun updateChannel(
        channel: Channel,
        detectedToolInstance: DetectedToolInstance?,
        feedToolWithVersions: ToolWithVersions?,
        installedTool: InstalledTool
    ): Channel {
        if (feedToolWithVersions == null) {
            return channel
        }

        var result = channel
        if (detectedToolInstance != null) {
            // Only channels whose filter was set by detection are adjusted, and only upward.
            // Example: a channel at quality order 0 whose detected build maps to a version with
            // order 2 gets the order-2 filter. A lower or equal order leaves it as is.
            if (channel.qualityFilterDetected) {
                val feedVersion = findVersion(feedToolWithVersions.versions, detectedToolInstance.productInfo)
                if (feedVersion != null) {
                    if (feedVersion.quality.order > channel.updateFilter.quality.order) {
                        result = result.copy(updateFilter = UpdateFilter(quality = feedVersion.quality))
                    }
                }
            }
        }

        result = updateIntelliJExtension(result, installedTool, feedToolWithVersions)
        return result
    }

    /**
     * Applies a chosen feed build to an installed tool. Detected product info, when given,
     * refreshes paths and the build number first; otherwise the launcher comes from the build's
     * command.
     */
    override suspend fun updateToolFromToolBuildAndDetected(
        tool: InstalledTool,
        toolBuild: ToolBuild,
        detectedToolInstance: DetectedToolInstance?
    ): InstalledTool {
        val version = toolBuild.version
        val build = toolBuild.build
        var updatedTool = detectedToolInstance?.let {
            updateToolFromProductInfo(
                tool,
                detectedToolInstance
            )
        } ?: tool.copy(launchCommandDefault = build.command)

        // The embedded client's own command wins; failing that it reuses the launcher settled
        // above, so the detected launcher takes precedence over build.command.
        val clientCommand = build.embeddedClient?.let {
            it.command ?: updatedTool.launchCommandDefault
        }

        // Feed values overwrite name, icon, version and install actions, and propertiesDetected is
        // cleared. buildNumber is set from the build, replacing the detected number.
        updatedTool = updatedTool.copy(
            toolName = toolBuild.tool.name,
            icon = version.icon,
            versionName = version.name,
            majorVersion = version.majorVersion,
            buildNumber = build.id,
            supportsRemoteDevelopment = build.supportsRemoteDevelopment,
            propertiesDetected = false,
            fileAssociationsSupport = build.fileAssociationsSupport,
            postInstall = build.postInstall,
            preUninstall = build.preUninstall
        )

        // After this step exactly one path applies: an existing ClientToolExtension is replaced,
        // or one is appended. The tool therefore always ends up with a client extension, holding a
        // null command when the build has no embedded client.
        updatedTool = updatedTool.copy(
            extensions = if (updatedTool.extensions.any { it is ClientToolExtension }) {
                updatedTool.extensions.map {
                    if (it is ClientToolExtension) {
                        ClientToolExtension(clientCommand)
                    } else it
                }
            } else {
                updatedTool.extensions + ClientToolExtension(clientCommand)
            }
        )

        return updatedTool
    }

    /**
     * A detected install is matched by its product info; otherwise the feed tool is found by the
     * stored tool id.
     */
    override suspend fun updateToolInstanceFromDetectedAndAvailable(
        toolInstance: ToolInstance,
        detectedToolInstance: DetectedToolInstance?,
        availableTools: AvailableTools
    ): ToolInstance {
        val feedToolWithVersions = if (detectedToolInstance != null) {
            findTool(availableTools, detectedToolInstance.productInfo)
        } else {
            findTool(availableTools, toolInstance.tool.toolId)
        }

        val updatedTool = updateInstalledTool(toolInstance.tool, detectedToolInstance, feedToolWithVersions)
        // updateChannel receives the tool as it was before updateInstalledTool ran, so the VM
        // options path it may read comes from the earlier tool record.
        val updatedChannel = updateChannel(toolInstance.channel, detectedToolInstance, feedToolWithVersions, toolInstance.tool)

        return toolInstance.copy(channel = updatedChannel, tool = updatedTool)
    }

    /**
     * Merges detected and feed data into an existing tool. A tool missing from the feed only gets
     * the detected refresh, and a changed build number rebuilds it from the feed. Tools not marked
     * propertiesDetected get only icon and remote-development updates; the rest get full version,
     * extension and install-action updates.
     */
    private suspend fun updateInstalledTool(
        installedTool: InstalledTool,
        detectedToolInstance: DetectedToolInstance?,
        feedToolWithVersions: ToolWithVersions?
    ): InstalledTool {

        // Detected paths, icon and build number are applied first, and each later branch starts
        // from this copy.
        val minimalToolUpdate = detectedToolInstance?.let { updateToolFromProductInfo(installedTool, it) } ?: installedTool

        if (feedToolWithVersions == null) {
            return minimalToolUpdate
        } else {
            // A different build was detected: recreate the tool from the feed
            if (detectedToolInstance != null && detectedToolInstance.productInfo.buildNumber != installedTool.buildNumber) {
                return createInstalledTool(feedToolWithVersions, detectedToolInstance)
            }

            // Without a detected install the version is matched from the stored build number and
            // version name, which disables the prefix fallback.
            val feedVersion = if (detectedToolInstance != null) {
                findVersion(feedToolWithVersions.versions, detectedToolInstance.productInfo)
            } else {
                findVersion(feedToolWithVersions.versions, installedTool)
            }

            var updatedIcon = minimalToolUpdate.icon
            // An icon is filled from the matched feed version, or else from the stable version,
            // only when the tool still has none.
            if (updatedIcon == null) {
                updatedIcon = feedVersion?.icon
                    ?: feedToolWithVersions.stableVersionWithBuilds.version.icon
            }

            // Tools set from a feed build that already know remote-development support change only
            // their icon here.
            if (!installedTool.propertiesDetected && installedTool.supportsRemoteDevelopment != null) {
                return minimalToolUpdate.copy(
                    icon = updatedIcon
                )
            }

            // With no detected install, buildNumber is null, the filter rejects every build, and
            // build stays null.
            val buildNumber = detectedToolInstance?.productInfo?.buildNumber
            val build = feedToolWithVersions.versions.flatMap {
                it.builds
            }.filter {
                buildNumber != null && it.id == buildNumber
            }.firstOrNull()

            // Here supportsRemoteDevelopment becomes whatever the matched build says, or null
            // without one.
            if (!installedTool.propertiesDetected) {
                return minimalToolUpdate.copy(
                    icon = updatedIcon,
                    supportsRemoteDevelopment = build?.supportsRemoteDevelopment
                )
            }

            // The feed name replaces the stored name when it differs, unless the stored name has
            // vanished from the feed and also differs from the detected version. Example: stored
            // "1.0 Beta" gone from the feed and detected version "1.0" gives the stored "1.0
            // Beta". A stored name equal to the detected version takes the feed name.
            val updatedVersionName = feedVersion?.let {
                if (it.name != installedTool.versionName) {
                    if (feedToolWithVersions.versions.none { it.version.name == installedTool.versionName }) {
                        // The known version name is no longer in the feed
                        if (installedTool.versionName == detectedToolInstance?.productInfo?.version) {
                            // The detected version still matches the known version name
                            it.name
                        } else {
                            // Keep the previous version name
                            installedTool.versionName
                        }
                    } else {
                        it.name
                    }
                } else {
                    installedTool.versionName
                }
            } ?: installedTool.versionName

            // The stored major version is kept when the name did not change and one is known;
            // otherwise the feed version's major version is used.
            val updatedMajorVersion = if (feedVersion != null) {
                if (installedTool.majorVersion != null && updatedVersionName == installedTool.versionName) {
                    // Only replace major version if the name is changing
                    installedTool.majorVersion
                } else {
                    feedVersion.majorVersion
                }
            } else {
                installedTool.majorVersion
            }

            val feedDefaultConfigDirectories = build?.intelliJProperties?.defaultConfigDirectories
            val toolDefaultConfigDirectories = minimalToolUpdate.intellijExtension?.defaultConfigDirectories

            // Feed default config directories fill in only when the tool has none; existing
            // directories are never overwritten here.
            val updatedIntelliJExtension = if (feedDefaultConfigDirectories != null && toolDefaultConfigDirectories == null) {
                minimalToolUpdate.intellijExtension?.copy(feedDefaultConfigDirectories) ?:
                    IntelliJToolExtension(feedDefaultConfigDirectories)
            } else {
                minimalToolUpdate.intellijExtension
            }

            // The tool id follows the feed tool, and install actions reset to empty defaults when
            // no build matched.
            var updatedTool = minimalToolUpdate.copy(
                toolId = feedToolWithVersions.tool.applicationType,
                icon = updatedIcon,
                versionName = updatedVersionName,
                majorVersion = updatedMajorVersion,
                supportsRemoteDevelopment = build?.supportsRemoteDevelopment,
                fileAssociationsSupport = build?.fileAssociationsSupport,
                postInstall = build?.postInstall ?: AdditionalInstallAction(),
                preUninstall = build?.preUninstall ?: AdditionalInstallAction()
            )

            // The IntelliJ extension replaces any existing one in place, or is appended if the
            // tool had none.
            if (updatedIntelliJExtension != null) {
                updatedTool = if (updatedTool.extensions.any { it is IntelliJToolExtension }) {
                    updatedTool.copy(extensions = updatedTool.extensions.map {
                        if (it is IntelliJToolExtension) {
                            updatedIntelliJExtension
                        } else {
                            it
                        }
                    })
                } else {
                    updatedTool.copy(extensions = updatedTool.extensions + updatedIntelliJExtension)
                }
            }

            val clientCommand = build?.embeddedClient?.let {
                it.command ?: minimalToolUpdate.launchCommandDefault
            }

            // Like updateToolFromToolBuildAndDetected, this always leaves one ClientToolExtension,
            // with a null command when the build has no embedded client.
            updatedTool = if (updatedTool.extensions.any { it is ClientToolExtension }) {
                updatedTool.copy(extensions = updatedTool.extensions.map {
                    if (it is ClientToolExtension) {
                        ClientToolExtension(clientCommand)
                    } else it
                }
                )
            } else {
                updatedTool.copy(extensions = updatedTool.extensions + ClientToolExtension(clientCommand))
            }

            return updatedTool
        }
    }

    /**
     * Product-info matching can use the version prefix as a last resort.
     */
    private fun findVersion(versions: List<VersionWithBuilds>, productInfo: ProductInfo): AvailableVersion? {
        return findVersion(versions, productInfo.buildNumber, productInfo.version, productInfo.versionPrefix)
    }

    /**
     * Installed-tool matching passes no prefix, so the final fallback always yields null.
     */
    private fun findVersion(versions: List<VersionWithBuilds>, installedTool: InstalledTool): AvailableVersion? {
        return findVersion(versions, installedTool.buildNumber, installedTool.versionName, null)
    }

    private fun findVersion(
        versions: List<VersionWithBuilds>,
        buildNumber: BuildNumber,
        versionName: String?,
        versionPrefix: String?,
    ): AvailableVersion? {
        // Both lists are ordered by ascending quality order, so each firstOrNull picks the lowest
        // order among the candidates.
        val toolVersions = versions.map { it.version }.sortedBy { it.quality.order }
        val toolVersionsWithCorrectBuild = versions.filter { v ->
            v.builds.any { it.id == buildNumber }
        }.map { it.version }.sortedBy { it.quality.order }

        // The search order is: a version containing the build with the same name; then any version
        // containing the build; then any version with that name; then the first version whose name
        // starts with the prefix. Example: build 5 listed only under "2.0 Beta", with version name
        // "2.0", returns "2.0 Beta".
        return toolVersionsWithCorrectBuild.firstOrNull { it.name == versionName }
            ?: toolVersionsWithCorrectBuild.firstOrNull()
            ?: toolVersions.firstOrNull { it.name == versionName }
            ?: if (versionPrefix != null) {
                toolVersions.firstOrNull() { it.name.startsWith(versionPrefix) }
            } else {
                null
            }
    }

    /**
     * Chooses the feed tool for product info by product code. When several tools share the code,
     * flavors and then the data directory name are used to tell them apart.
     */
    private fun findTool(
        availableTools: AvailableTools,
        productInfo: ProductInfo,
    ): ToolWithVersions? {
        val productVendor = productInfo.productVendor?.lowercase()

        // Products from another vendor are only matched if some feed tool declares that vendor id;
        // the comparison is case-insensitive.
        if (productVendor != null && productVendor != "JetBrains".lowercase()) {
            val vendorExists = availableTools.tools.any { (_, item) ->
                item.tool.vendor?.id?.lowercase() == productVendor
            }

            if (!vendorExists) {
                Logger.warn("Skipping detection of '${productInfo.name} ${productInfo.version}' because vendor '${productVendor}' is not known")
                return null
            }
        }

        val productCode = productInfo.productCode
        val dataDirectoryName = productInfo.dataDirectoryName

        // We compare the set of ids of the available flavors with the ones from the productInfo
        // to try and find a matching tool when several tools share the product code.
        val flavors = productInfo.flavors.toIdSet()

        // Tools without IntelliJ properties or without a product code never match.
        val matchingTools = availableTools.tools.values.filter {
            val toolProductCode = it.tool.intelliJProperties?.productCode
            if (toolProductCode != null) productCode == toolProductCode else false
        }

        // The default pick is the matching tool with the fewest flavors. A null flavor list counts
        // as -1, so such tools are preferred, and ties go to the first in iteration order. No
        // match returns null.
        val toolMatchingProductCode = matchingTools
            .minByOrNull { it.tool.intelliJProperties?.flavors?.size ?: -1 }
            ?: return null

        if (matchingTools.size == 1)
            return toolMatchingProductCode

        // The match needs equal id sets. An empty product flavor set matches a tool with an empty
        // flavor list, but not one whose list is null, because null?.toIdSet() stays null.
        if (containsFlavors(productInfo)) {
            val toolMatchingFlavor = matchingTools.find { toolWithVersions ->
                toolWithVersions.tool.intelliJProperties?.flavors?.toIdSet() == flavors
            }

            if (toolMatchingFlavor != null) {
                return toolMatchingFlavor
            }
        }

        // Without a data directory name there is nothing left to compare, so the default pick is
        // returned.
        if (dataDirectoryName == null) {
            return toolMatchingProductCode
        }

        Logger.debug("Multiple available tools match IntelliJ product code $productCode, using data directory name $dataDirectoryName to discriminate")

        // A tool qualifies when any of its builds has a default config directory whose expanded
        // name shares the same base name, for example "Abc12.3" and "Abc14" both reduce to "Abc".
        val toolsMatchingDataDirectoryName = matchingTools.filter {
            it.versions.flatMap {
                it.builds
            }.any {
                baseName(dataDirectoryName) == it.intelliJProperties?.defaultConfigDirectories?.config?.getExpanded()?.name?.let {
                    baseName(it)
                }
            }
        }
        val toolMatchingDataDirectoryName = toolsMatchingDataDirectoryName.firstOrNull()

        if (toolMatchingDataDirectoryName == null) {
            Logger.debug("No tools matching $dataDirectoryName, using first one (${toolMatchingProductCode.tool.applicationType} ${toolMatchingProductCode.tool.name})")
            return toolMatchingProductCode
        }

        if (toolsMatchingDataDirectoryName.size == 1) {
            Logger.debug("The only tool matching $dataDirectoryName is ${toolMatchingDataDirectoryName.tool.applicationType} ${toolMatchingDataDirectoryName.tool.name}")
        } else {
            Logger.debug("Several tools are matching $dataDirectoryName, using first one ${toolMatchingDataDirectoryName.tool.applicationType} ${toolMatchingDataDirectoryName.tool.name}")
        }

        return toolMatchingDataDirectoryName
    }

    /**
     * Only flavor ids are compared, so order and duplicates in the list do not matter.
     */
    private fun Collection<Flavor>.toIdSet() = map { it.id }.toSet()

    /**
     * Flavor matching is also attempted for builds at or above the fixed threshold build number,
     * even when the product lists no flavors.
     */
    private fun containsFlavors(productInfo: ProductInfo) = productInfo.flavors.isNotEmpty() || (productInfo.buildNumber.compareTo(BuildNumber("241.0")) >= 0)

    /**
     * Names the regex does not fully match, for example those without trailing digits, are
     * returned unchanged.
     */
    private fun baseName(dataDirectoryName: String) = dataDirectoryNameRegex.matchEntire(dataDirectoryName)?.groupValues?.get(1) ?: dataDirectoryName

    /**
     * Returns the first feed tool with the same application type, or null if there is none.
     */
    private fun findTool(availableTools: AvailableTools, toolId: ApplicationType): ToolWithVersions? {
        return availableTools.tools.values.firstOrNull { toolId == it.tool.applicationType }
    }

    /**
     * Refreshes a tool from detected product info. The icon, launcher and Java path keep their
     * stored values when the install provides none, while buildNumber is always replaced. It
     * updates an existing IntelliJToolExtension but never adds one.
     */
    private suspend fun updateToolFromProductInfo(installedTool: InstalledTool, detectedToolInstance: DetectedToolInstance): InstalledTool {
        val productInfo = detectedToolInstance.productInfo

        val iconPath = detectedToolInstance.iconPath
        val icon = iconPath?.let { imageManager.convert(it) } ?: installedTool.icon
        val launchCommand = productInfo.launch.firstOrNull()?.launcherPath?.let { relativeProductInfoPath.resolve(it.toPath()).normalized() } ?: installedTool.launchCommandDefault
        val javaPath = productInfo.launch.firstOrNull()?.javaExecutablePath?.let { relativeProductInfoPath.resolve(it.toPath()).normalized() } ?: installedTool.javaPath

        var result = installedTool.copy(
            icon = icon,
            buildNumber = productInfo.buildNumber,
            launchCommandDefault = launchCommand,
            javaPath = javaPath,
        )

        // Each IntelliJToolExtension's directories are recomputed from product info, passing its
        // current directories to override. Other extensions pass through unchanged.
        result = result.copy(extensions = result.extensions.map { extension ->
            if (extension is IntelliJToolExtension) {
                extension.copy(defaultConfigDirectories = intelliJDefaultDirectoryProvider.directories(productInfo).override(extension.defaultConfigDirectories))
            } else {
                extension
            }
        })

        return result
    }
}
