/*
 * Turns the per-channel ChannelState model of a ToolManager and a StateFlow of the available-tools
 * catalogue into read-only StateFlows of UI descriptions, and passes install, update, uninstall
 * and reorder commands on to ToolManager and SettingsManager. The derived flows orderedTools and
 * allTools are built once per instance by combining the tool model, the catalogue and the
 * installation-allowed flag, so a change to any of them rebuilds every ToolDescription. Install
 * and update checks run a disk-space pre-check before the action itself. Freshness marks are
 * written to StorageManager and read back through toolFreshness. The top-level extensions map each
 * ChannelState to a description state and a localized title.
 */
@file:JvmName("LocalToolStateManagerKt")

package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.StorageUtils
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.extensions.move
import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.enterprise.enterpriseExtension
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.environment.EnvironmentDescriptorProvider
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.resharper.model.reSharperExtension
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.model.AvailableToolBuild
import com.jetbrains.toolbox.tools.model.AvailableToolDescription
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.AvailableToolsList
import com.jetbrains.toolbox.tools.model.AvailableVersions
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.hidden
import com.jetbrains.toolbox.tools.model.Freshness
import com.jetbrains.toolbox.tools.model.FreshnessPeriod
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.util.getApplicationInstallPath
import com.jetbrains.toolbox.util.getOrderedTools
import okio.Path
import org.tinylog.kotlin.Logger
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.enterprise.EnterpriseToolExtension
import com.jetbrains.toolbox.tools.model.ChannelState.*

/**
 * ToolStateManager implementation based on predefined ToolManager.
 */
class LocalToolStateManager(
    private val availableTools: StateFlow<AvailableTools>,
    private val toolManager: ToolManager,
    private val settingsManager: SettingsManager,
    private val storageManager: StorageManager,
    private val downloadManager: DownloadManager,
    environmentDescriptorProvider: EnvironmentDescriptorProvider,
    private val storageUtils: StorageUtils,
    private val clock: Clock
) : ToolStateManager {
    // Comes from the environment descriptor and gates two things: whether getAvailableToolsList
    // returns anything, and the installation flag passed into each ToolDescription.
    private val installationAllowed = environmentDescriptorProvider.descriptor.mapState { it.tools.allowInstallation }

    // Keeps the order returned by getOrderedTools for the current settings, pairing each channel
    // with its description. It is recomputed whenever the order, the catalogue or the installation
    // flag changes.
    private val orderedTools: StateFlow<List<Pair<ChannelId, ToolDescription>>> =
        combineStates(
            toolManager.getOrderedTools(settingsManager),
            installationAllowed,
            availableTools
        ) { tools, isInstallationAllowed, availableTools ->
            tools.map { it.first to ToolDescription.of(it.second, availableTools, clock, isInstallationAllowed) }
        }

    // An unordered map keyed by ChannelId, used for direct channel lookups and for searching by
    // tool, version and build. Ordering lives only in orderedTools.
    private val allTools = combineStates(toolManager.model, availableTools, installationAllowed)
    { tools, availableTools, isInstallationAllowed ->
        tools.mapValues { ToolDescription.of(it.value, availableTools, clock, isInstallationAllowed) }
    }


    // The freshness flow is fetched once here and combined, so later storage updates still flow
    // into the list without calling this method again.
    override suspend fun getAvailableToolsList(): StateFlow<AvailableToolsList> {
        val freshnessPeriodsByToolType = toolFreshness()
        return combineStates(availableTools,
            orderedTools,
            installationAllowed,
            freshnessPeriodsByToolType) { availableTools, orderedTools, isEnabled, freshnessPeriodsByToolType ->
            when {
                // When installation is disabled the catalogue is ignored entirely and an empty
                // list is returned, even if it holds tools.
                !isEnabled -> {
                    Logger.debug("Tool installation is not allowed, no available tools will be returned.")
                    AvailableToolsList.empty
                }

                else -> {
                    // Tool types that already have at least one channel. A tool is left out of the
                    // available list as soon as any channel holds it, whatever version or build
                    // that channel has.
                    val orderedInstalledTools = orderedTools.map { it.second.toolId }.toSet()
                    val fromTbe = availableTools.fromTbe
                    AvailableToolsList(
                        availableTools.tools.values.filter { !orderedInstalledTools.contains(it.tool.applicationType) && !it.tool.applicationType.hidden && !it.tool.deprecated }
                            .sortedBy { it.tool.orderValue }
                            .map { tool ->
                                with(tool) {
                                    // Every build and version field comes from the stable version.
                                    // When storage has no freshness period for the tool but the
                                    // catalogue has a launch date, maybeConstructFromNowOn makes
                                    // an Unseen period that ends Freshness.Unseen.days after the
                                    // launch date, at UTC start of day. A blank sales code becomes
                                    // null.
                                    AvailableToolsList.Tool(
                                        id = tool.tool.applicationType,
                                        name = tool.tool.name,
                                        icon = tool.stableToolBuild.version.icon,
                                        vendor = tool.tool.vendor?.name,
                                        description = tool.tool.description,
                                        htmlDescription = tool.tool.productOverview?.htmlDescription,
                                        launched = tool.tool.launched?.date,
                                        languages = tool.tool.languages,
                                        latestStableBuild = tool.stableToolBuild.build.id,
                                        latestStableVersionName = tool.stableVersionWithBuilds.version.name,
                                        freshnessPeriod = freshnessPeriodsByToolType[tool.tool.applicationType]
                                            .maybeConstructFromNowOn(tool.tool.launched?.date),
                                        salesCode = tool.stableVersionWithBuilds.version.licensing?.salesCode
                                            ?.takeIf { it.isNotBlank() }
                                    )
                                }
                            }, fromTbe
                    )
                }
            }
        }
    }

    //set here the freshness if it does not exist and it is about to be served
    private fun FreshnessPeriod?.maybeConstructFromNowOn(launchDate: LocalDate?): FreshnessPeriod? =
        if (this == null && launchDate != null) FreshnessPeriod(
            freshness = Freshness.Unseen,
            until = launchDate.plus(Freshness.Unseen.days).atStartOfDayIn(TimeZone.UTC)
        )
        else this

    // A null toolId returns the shared flow itself. Otherwise a filtered view keeps the original
    // order and may hold several channels of the same tool.
    override suspend fun getOrderedTools(toolId: ApplicationType?): StateFlow<List<Pair<ChannelId, ToolDescription>>> {
        return if (toolId == null) orderedTools
        else orderedTools.mapState { tools -> tools.filter { it.second.toolId == toolId } }
    }

    // Emits null while the channel is absent from the model, for example after it has been
    // removed.
    override suspend fun getInstalledTool(channelId: ChannelId): StateFlow<ToolDescription?> {
        return allTools.mapState { tools -> tools[channelId] }
    }

    // Re-evaluated when either the catalogue or the tool model changes. Emits null if the channel
    // is unknown or neither its build nor its version carries release notes.
    override suspend fun getWhatsNew(channelId: ChannelId): StateFlow<WhatsNew?> {
        return combineStates(availableTools, toolManager.model) { availableToolsModel, toolModel ->
            val state = toolModel[channelId] ?: return@combineStates null
            getWhatsNew(state, availableToolsModel.tools[state.tool.toolId])
        }
    }

    // prefer the build whatsNew, otherwise fall back to the whatsNew of the matching version
    private fun getWhatsNew(channelState: ChannelState, availableTool: ToolWithVersions?): WhatsNew? {
        // Null when the tool is not in the catalogue. An exact build-id match wins; only if no
        // build matches is the version-name match used.
        val toolWithVersions = availableTool?.versions?.asSequence()
        return toolWithVersions?.flatMap { it.builds }
            ?.firstOrNull { it.id == channelState.tool.buildNumber }?.whatsNew
            ?: toolWithVersions?.firstOrNull { it.version.name == channelState.tool.versionName }?.version?.whatsNew
    }

    // Emits null while the exact tool, version and build triple is missing from the catalogue.
    override suspend fun getAvailableToolBuild(
        toolId: ApplicationType,
        versionName: String,
        buildNumber: BuildNumber
    ): StateFlow<AvailableToolBuild?> {
        return availableTools.mapState { availableTools ->
            availableTools.get(toolId, versionName, buildNumber)?.let { AvailableToolBuild.of(it) }
        }
    }

    // Each version is reported by its latest build. The default flag is set by equality with
    // stableVersionWithBuilds, so at most the stable entry is marked when versions are distinct.
    override suspend fun getAvailableVersions(toolId: ApplicationType): StateFlow<AvailableVersions?> {
        return availableTools.mapState {
            it.tools[toolId]?.let { tool ->
                val defaultVersion = tool.stableVersionWithBuilds
                AvailableVersions(tool.versions.map { version ->
                    val build = version.latestBuild
                    AvailableVersions.Version(
                        version.version.name, version == defaultVersion, version.version.whatsNew != null,
                        AvailableVersions.Build(build.id, build.released),
                        version.version.quality.name
                    )
                })
            }
        }
    }

    // The HTML product overview is preferred over the plain description. A missing home URL
    // becomes an empty string, not null.
    override suspend fun getAvailableTool(toolId: ApplicationType): StateFlow<AvailableToolDescription?> {
        return availableTools.mapState { availableTools ->
            availableTools.tools[toolId]?.let { tool ->
                val defaultVersion = tool.stableVersionWithBuilds
                val versionedTool = tool.tool
                AvailableToolDescription(
                    versionedTool.productOverview?.htmlDescription ?: versionedTool.description,
                    versionedTool.homeUrl.orEmpty(),
                    versionedTool.productOverview?.additionalLinks,
                    AvailableToolDescription.StableVersion(
                        defaultVersion.version.name,
                        defaultVersion.latestBuild.id
                    )
                )
            }
        }

    }

    // Needs toolId, versionName and buildNumber all to match. If several channels match, the first
    // one in the map's iteration order is returned; if none match, null.
    override suspend fun getInstalledTool(
        toolId: ApplicationType,
        versionName: String,
        buildNumber: BuildNumber
    ): StateFlow<Pair<ChannelId, ToolDescription>?> {
        return allTools.mapState {
            it.entries.firstOrNull { (_, tool) -> tool.toolId == toolId && tool.versionName == versionName && tool.buildNumber == buildNumber }
                ?.toPair()
        }
    }

    // -1 on either side, or equal indices, make the call a no-op without touching settings.
    override suspend fun reorderTools(fromIndex: Int, toIndex: Int) {
        if (fromIndex != -1 && toIndex != -1 && fromIndex != toIndex) {
            // The order is rebuilt inside the settings update from the current tool model, so the
            // indices are applied to the list as it is at that moment.
            settingsManager.updateSettings { settings ->
                val allTools = toolManager.model.value
                val installedToolIDs = settings.ordering.installed.toSet()
                // Saved order comes first, minus channels no longer in the model, then unsaved
                // channels follow in model key order. For example, saved [B, X] with model keys
                // {A, B} gives [B, A].
                val orderedToolIds = installedToolIDs.filter { id -> id in allTools.keys } +
                        allTools.keys.filterNot { it in installedToolIDs }

                // Unless hidden tools are shown, hidden channels are dropped here. The indices
                // then refer to this filtered list, and hidden channels are left out of the stored
                // order.
                val orderedTools = when {
                    settings.internal.showHiddenTools -> orderedToolIds
                    else -> orderedToolIds.filter { id -> !(allTools[id]?.tool?.hidden ?: false) }
                }

                // distinct makes sure each channel appears only once in the persisted installed
                // order.
                val updatedInstalledToolsOrder = orderedTools.move(fromIndex, toIndex)
                settings.copy(
                    ordering = settings.ordering.copy(installed = updatedInstalledToolsOrder.distinct())
                )
            }
        }
    }

    // Per-tool-type freshness periods kept in persistent storage; this is the source that
    // getAvailableToolsList combines.
    suspend fun toolFreshness(): StateFlow<Map<ApplicationType, FreshnessPeriod>> =
        storageManager.storage.mapState { it.toolFreshness }

    // The launch date is null when the tool is absent from the catalogue and is passed on as it
    // is.
    override suspend fun revealed(toolId: ApplicationType) {
        val launchDate = availableTools.value.tools[toolId]?.tool?.launched?.date
        storageManager.setToolFreshness(toolId, launchDate, Freshness.Revealed)
    }

    override suspend fun explored(toolId: ApplicationType) {
        val launchDate = availableTools.value.tools[toolId]?.tool?.launched?.date
        storageManager.setToolFreshness(toolId, launchDate, Freshness.Explored)
    }

    // A build missing from the catalogue skips the space check and reports WillSucceed.
    override suspend fun canInstall(
        toolId: ApplicationType,
        versionName: String,
        buildNumber: BuildNumber
    ): PreInstallCheckResult {
        val build = availableTools.value.get(toolId, versionName, buildNumber)
            ?: return PreInstallCheckResult.WillSucceed
        // A fresh install is always checked as a full download of the chosen build.
        return preCheckInstallation(ToolUpdate.Full(build))
    }

    override suspend fun install(
        toolId: ApplicationType,
        versionName: String,
        buildNumber: BuildNumber,
        isUnmanaged: Boolean
    ) {
        // Freshness becomes Installed only after ToolManager.install returns; if install throws,
        // the stored freshness stays as it was.
        toolManager.install(toolId, versionName, buildNumber, isUnmanaged = isUnmanaged)
        val launchDate = availableTools.value.tools[toolId]?.tool?.launched?.date
        storageManager.setToolFreshness(toolId, launchDate, Freshness.Installed)
    }

    // Matches ToolDescription.of, which always reports LocalCounterpartStatus.NotNeeded.
    override suspend fun installLocalCounterpart(channelId: ChannelId) {
        // no-op
    }

    // Checks space for the channel's pending update; WillSucceed if there is none.
    override suspend fun canUpdate(channelId: ChannelId): PreInstallCheckResult {
        return preCheckUpdate(channelId) { it.update }
    }

    override suspend fun update(channelId: ChannelId) {
        toolManager.update(channelId)
    }

    override suspend fun updateAll() {
        toolManager.updateAll()
    }

    override suspend fun canUninstall(channelId: ChannelId): UninstallResult {
        return toolManager.canUninstall(channelId)
    }

    override suspend fun uninstall(channelId: ChannelId) {
        toolManager.uninstall(channelId)
    }

    override suspend fun cancelInstallOrUpdate(channelId: ChannelId) {
        toolManager.cancel(channelId)
    }

    // ToolManager takes the build number in its string form.
    override suspend fun skipUpdate(channelId: ChannelId, buildNumber: BuildNumber) =
        toolManager.skipUpdate(channelId, buildNumber.toString())

    // Same check as canUpdate, but for the update the user skipped earlier.
    override suspend fun canUpdateToSkipped(channelId: ChannelId): PreInstallCheckResult =
        preCheckUpdate(channelId) { it.skippedUpdate }

    override suspend fun updateToSkipped(channelId: ChannelId) {
        toolManager.updateToSkipped(channelId)
    }

    // Same check again, this time for the downgrade target.
    override suspend fun canDowngrade(channelId: ChannelId): PreInstallCheckResult =
        preCheckUpdate(channelId) { it.downgrade }

    override suspend fun downgrade(channelId: ChannelId) {
        toolManager.downgrade(channelId)
    }

    override suspend fun refresh(channelId: ChannelId) {
        toolManager.refresh(channelId)
    }

    // Free bytes at the given path as reported by storageUtils; both pre-check thresholds are
    // measured with it.
    private fun unusedSpace(path: Path): Long = storageUtils.getFreeSpace(path, true)

    // An unknown channel, missing change options, or a null option from the selector all fall
    // through to WillSucceed.
    private fun preCheckUpdate(channelId: ChannelId, withOption: (ChangeOptions) -> ToolUpdate?): PreInstallCheckResult =
        toolManager.model.value[channelId]?.changeOptions?.let(withOption)?.let(::preCheckInstallation)
            ?: PreInstallCheckResult.WillSucceed

    // Two thresholds are checked in order: the download directory must hold more than the download
    // size (otherwise WillFail), and the install directory must hold more than five times it
    // (otherwise MayFail).
    private fun preCheckInstallation(toolUpdate: ToolUpdate): PreInstallCheckResult {
        val installationDirectory = settingsManager.settings.value.getApplicationInstallPath()

        // For patches the sizes are summed; patches of 40 MB and 10 MB give 50 MB.
        val distroSize = when (toolUpdate) {
            is ToolUpdate.Full -> toolUpdate.build.build.downloadSize
            is ToolUpdate.Patches -> toolUpdate.patches.patches.fold(0L) { total, patch -> total + patch.downloadSize }
        }

        val availableDownloadSpace = unusedSpace(downloadManager.downloadDirectory)
        // The comparison is inclusive, so a 500 MB download with exactly 500 MB free still returns
        // WillFail.
        if (availableDownloadSpace <= distroSize) {
            return PreInstallCheckResult.WillFail(
                trl(
                    "Not enough space for tool download, required {{required}}, available {{available}}",
                    "required" to distroSize.humanFileSize(2),
                    "available" to availableDownloadSpace.humanFileSize(2)
                )
            )
        }

        // installation may need several times the download size
        val requiredSpace = 5 * distroSize
        // With a 500 MB download the requirement is 2500 MB, so 2 GB free gives MayFail, a warning
        // rather than a hard stop.
        val availableInstallationSpace = unusedSpace(installationDirectory)
        if (availableInstallationSpace <= requiredSpace) {
            return PreInstallCheckResult.MayFail(
                trl(
                    "Only {{available}} of free disk space is available. The distribution may require up to {{required}}",
                    "required" to requiredSpace.humanFileSize(2),
                    "available" to availableInstallationSpace.humanFileSize(2)
                )
            )
        }
        // Reached only when both space checks pass with room to spare.
        return PreInstallCheckResult.WillSucceed
    }

    // Builds the UI description for one channel by joining its state with the catalogue entry for
    // the same tool.
    private fun ToolDescription.Companion.of(
        channelState: ChannelState,
        availableTools: AvailableTools,
        clock: Clock,
        installationAllowed: Boolean
    ): ToolDescription {
        val installedTool = channelState.tool as? InstalledTool
        val availableTool = availableTools.tools[channelState.tool.toolId]
        // The release date is known only when the exact installed build number is still in the
        // catalogue.
        val matchingBuild = availableTool?.versions?.flatMap { it.builds }
            ?.firstOrNull { it.id == channelState.tool.buildNumber }
        val releaseDate = matchingBuild?.released
        // the run mode is only relevant on Windows
        val runAsMode = when {
            !OS.isWindows -> null
            channelState.channel.runAsAdministrator -> RunAsMode.RunAsAdministrator
            else -> RunAsMode.RunAsUser
        }
        // Any exception while reading the licensing chain is swallowed and the sales code becomes
        // null.
        val salesCode = try {
            availableTool?.stableVersionWithBuilds?.version?.licensing?.salesCode?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            null
        }
        // Arguments are positional, so their order must follow the ToolDescription constructor.
        // Launch command and arguments exist only for states that hold an installed tool. The
        // installation flag also requires the catalogue to list at least one version, and the
        // enterprise unmanaged flag defaults to false.
        return ToolDescription(
            channelState.tool.toolId,
            channelState.tool.toolName,
            channelState.tool.versionName,
            channelState.tool.buildNumber,
            installedTool != null,
            channelState.toDescriptionState(),
            ToolDescription.Companion.LocalCounterpartStatus.NotNeeded,
            (channelState as? ChannelState.HoldsInstalledTool)?.launchCommand,
            (channelState as? ChannelState.HoldsInstalledTool)?.launchArguments,
            channelState.changeOptions.toChangeOptionsDescription(),
            channelState.tool.icon,
            runAsMode,
            (channelState.tool as? InstalledTool)?.supportsRemoteDevelopment,
            installedTool?.enterpriseExtension != null,
            installedTool?.enterpriseExtension?.toEnterprise(clock),
            installedTool?.reSharperExtension?.let { ToolDescription.Companion.ReSharper },
            installedTool?.childTools,
            getWhatsNew(channelState, availableTool) != null,
            installationAllowed && availableTool?.versions?.isNotEmpty() == true,
            availableTool?.tool?.productOverview?.additionalLinks ?: emptyList(),
            releaseDate,
            salesCode,
            availableTool?.tool?.vendor?.name,
            channelState.channel.enterprise?.isUnmanaged ?: false
        )
    }
}

/**
 * failedUpdate is read only from the regular update option, not from the skipped-update or
 * downgrade options.
 */
fun ChangeOptions.toChangeOptionsDescription() = ToolDescription.Companion.ChangeOptionsDescription(
    update = this.update?.toAvailableToolBuild(),
    skippedUpdate = this.skippedUpdate?.toAvailableToolBuild(),
    downgrade = this.downgrade?.toAvailableToolBuild(),
    status = this.status,
    failedUpdate = this.update?.previousFailedUpdate
)

/**
 * Only the target build is kept; whether the update was full or made of patches is dropped.
 */
fun ToolUpdate.toAvailableToolBuild() = AvailableToolBuild.of(this.build)

/**
 * A notification counts as expired once its deadline is at or before the injected clock's current
 * time.
 */
fun EnterpriseToolExtension.toEnterprise(clock: Clock) = ToolDescription.Companion.Enterprise(
    notification = this.notification?.let { notification ->
        ToolDescription.Companion.Enterprise.Notification(
            isExpired = notification.deadline <= clock.now(),
            deadline = notification.deadline,
            description = notification.description
        )
    }
)

/**
 * Branch order matters: a state that matches an earlier test never reaches a later one, and
 * anything unmatched becomes Updating.
 */
fun ChannelState.toDescriptionState(): ToolDescription.Companion.State {
    // Used only by the Terminal and Updating branches; the other branches always report installed.
    val isInstalled = this.tool is InstalledTool
    return when {
        // Terminal states never offer reinstall or cancel. The reason is set only for
        // InstallationUnsuccessful and is null for every other terminal state.
        this is Terminal -> {
            ToolDescription.Companion.State.Terminal(
                title = this.localizableName(),
                isInstalled = isInstalled,
                isCancelable = false,
                reason = (this as? InstallationUnsuccessful)?.reason
            )
        }

        // Cannot be cancelled and is always reported as installed, even though the tool is being
        // removed.
        this is Uninstalling -> ToolDescription.Companion.State.Uninstalling(this.localizableName(), isInstalled = true, isCancelable = false)
        // The inner when repeats the outer test, which is why its else branch cannot be reached.
        this is UpdatePending || this is RefreshingPendingUpdate -> {
            ToolDescription.Companion.State.UpdatePending(
                title = this.localizableName(),
                isInstalled = true,
                isCancelable = false,
                reason = when (this) {
                    is UpdatePending -> this.reason.toLocalizableString(this.tool.toolName)
                    is RefreshingPendingUpdate -> this.reason.toLocalizableString(this.tool.toolName)
                    else -> throw IllegalStateException("Unreachable")
                }
            )
        }

        // SelfUpdatePending is shown as Idle, but its title still reads "Update ready" because of
        // localizableName.
        this is Idle || this is SelfUpdatePending -> {
            ToolDescription.Companion.State.Idle(
                title = this.localizableName(),
                isInstalled = true,
                isCancelable = false
            )
        }

        // Reported as installed and not cancelable, like Idle.
        this is Refreshing -> {
            ToolDescription.Companion.State.Refreshing(
                title = this.localizableName(),
                isInstalled = true,
                isCancelable = false
            )
        }

        // The only branch apart from Updating that allows cancelling.
        this is ConfigurationPending -> {
            ToolDescription.Companion.State.ConfigurationPending(
                title = this.localizableName(),
                isInstalled = true,
                isCancelable = true
            )
        }

        else -> {
            // Every other state lands here. Only installed tools can be launched meanwhile, and
            // not while Installing or Recovering. Only Cancelable states can be cancelled.
            ToolDescription.Companion.State.Updating(
                title = this.localizableName(),
                isInstalled = isInstalled,
                isCancelable = this is Cancelable,
                isLaunchable = isInstalled && this !is Installing && this !is Recovering,
                configurator = (this as? ApplyingConfigurator)?.configurator?.displayName,
                progressState = (this as? Measurable)?.progress,
            )
        }
    }
}

/**
 * The when is an expression with no else, so every ChannelState subtype has to be listed; a new
 * subtype fails compilation until it is added here. States with no progress text map to an empty
 * title.
 */
fun ChannelState.localizableName(): LocalizableString = when (this) {
    is Initial -> trl("")
    is Downloading, is PatchDownloading, is CheckingForUpdates -> trl("Downloading…")
    is Idle -> trl("")
    is Refreshing -> trl("")
    is InstallationUnsuccessful -> trl("")
    is Installing -> trl("Installing…")
    is SelfUpdate -> trl("Restarting…")
    is Configuring -> trl("Configuring…")
    is PatchVerifying -> trl("Verifying…")
    is Patching -> trl("Applying patches…")
    is Uninstalled -> trl("")
    is Uninstalling -> trl("Uninstalling…")
    is Unpacking -> trl("Unpacking…")
    is UpdatePending, is SelfUpdatePending -> trl("Update ready")
    is CancellingPendingUpdate -> trl("Cancelling…")
    is RefreshingPendingUpdate -> trl("")
    is Verifying -> trl("Verifying…")
    is BackupVerifying -> trl("Verifying…")
    is ApplyingConfigurator -> trl("")
    is ResettingSettings -> trl("Resetting…")
    is ConfigurationPending -> trl("Restart to apply new settings…")
    is UpdateFailed -> trl("Update failed…")
    is Preinstalling -> trl("")
    is Recovering -> trl("Recovering…")
}
