/*
 * Works out which update, alternative update, earlier build and status a tool instance is offered.
 * calculateOptions reads the available-tools snapshot and the patch setting once, then calls
 * getUpdate twice: once with the channel's default filter and its recorded failed update, and once
 * with acceptsUpdate. getUpdate keeps only builds newer than the installed one (via
 * succeedsTheBuildOf), takes the highest, and prefers a patch sequence when it is small enough.
 * getStatus then judges the default update against directory writability and any postponed
 * failure.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.environment.EnvironmentDescriptorProvider
import com.jetbrains.toolbox.environment.isToolUpdateAllowed
import com.jetbrains.toolbox.feed.BuildMapper
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.PatchSequence
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.model.canOverwriteInstallationDirectory
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import okio.FileSystem
import org.tinylog.kotlin.Logger

class ChangeOptionsCalculator(
    private val available: StateFlow<AvailableTools>,
    private val environmentDescriptorProvider: EnvironmentDescriptorProvider,
    private val allowPatches: StateFlow<Boolean>,
    private val clock: Clock,
    private val fileSystem: FileSystem,
    private val buildMapper: BuildMapper
) {
    @Suppress("CyclomaticComplexMethod")
    fun calculateOptions(toolInstance: ToolInstance): ChangeOptions =
        if (environmentDescriptorProvider.isToolUpdateAllowed() &&
            toolInstance.tool.toolId != WellKnownApplications.jetBrainsClient
        ) {
            // Each StateFlow is read once, so both getUpdate calls work from the same snapshot
            // even if the flows change in between.
            val available = available.value
            val allowPatches = allowPatches.value
            val channel = toolInstance.channel
            val update = getUpdate(
                available,
                allowPatches,
                toolInstance,
                channel.updateFilter::acceptsDefaultUpdate,
                channel.updateFilter.failedUpdate
            )
            val status = getStatus(channel, toolInstance.tool, update)
            // The third argument skips the first history entry and offers the next unexpired build
            // as a full update, or null if there is none.
            ChangeOptions(
                update,
                getUpdate(
                    available,
                    allowPatches,
                    toolInstance,
                    channel.updateFilter::acceptsUpdate
                ),
                toolInstance.channel.history.toolBuilds
                    .drop(1)
                    .firstOrNull {
                        // A build with no expiry never expires; otherwise its local date-time is
                        // converted in the system default zone and must be after clock.now().
                        val expires = it.build.expires
                        expires == null || expires.toInstant(TimeZone.currentSystemDefault()) > clock.now()
                    }
                    ?.let { ToolUpdate.Full(it) },
                status
            )
        } else {
            ChangeOptions.noChanges
        }

    private fun getStatus(tool: Channel, toolTool: InstalledTool, update: ToolUpdate?): ChangeOptions.Status =
        if (!tool.canOverwriteInstallationDirectory(fileSystem)) {
            val dir = tool.installationDirectory
            if (toolTool.toolId != WellKnownApplications.toolbox) {
                Logger.info(
                    "Updates for tool ${toolTool.toolId}('$dir') will not be available because the parent directory '${dir.parent}' is not writable."
                )
            }
            ChangeOptions.Status.DirectoryIsNotWritable
        } else {
            if (!tool.autoUpdate) {
                ChangeOptions.Status.Ok
            } else {
                // A recorded failure matters only if it names the same build id that the default
                // update now offers.
                val previousFailedUpdate = tool.updateFilter.failedUpdate
                    ?.takeIf { it.buildNumber == update?.build?.build?.id }

                if (previousFailedUpdate == null) {
                    ChangeOptions.Status.Ok
                } else {
                    // A null shouldPostponeUntil makes the let yield null, and null != false is
                    // true, so the result is Postponed; only a postpone time already in the past
                    // gives Ok.
                    if (previousFailedUpdate.shouldPostponeUntil?.let { it > clock.now() } != false) {
                        ChangeOptions.Status.Postponed
                    } else {
                        ChangeOptions.Status.Ok
                    }
                }
            }
        }

    /**
     * Returns null when no accepted build is newer than the installed one.
     */
    private fun getUpdate(
        availableTools: AvailableTools,
        allowPatches: Boolean,
        toolInstance: ToolInstance,
        buildFilter: (AvailableBuild) -> Boolean,
        failedUpdate: FailedUpdate? = null
    ): ToolUpdate? {
        val tool = toolInstance.tool
        val channel = toolInstance.channel
        val build = availableTools
            .filter(tool.toolId, channel.updateFilter::acceptsTool, buildFilter)
            .filter { it succeedsTheBuildOf tool }
            .maxOrNull() ?: return null
        // The size allowance shrinks by a quarter of the full download per patch: for a 1000 MB
        // build, one patch must total under 750 MB and two under 500 MB, while four would need a
        // total below zero.
        val patches = if (allowPatches) {
            availableTools.tools[build.tool.applicationType]?.patchesGroupedByFrom
                ?.let { patches ->
                    // Patches are only worth it when clearly smaller than the full download
                    findPatchSequence(tool.buildNumber, build.build.id, patches)
                        ?.takeIf { it.isNotEmpty() && it.sumOf { patch -> patch.downloadSize } < build.build.downloadSize * (1 - 0.25 * it.size) }
                }
        } else {
            null
        }

        // The failure is attached only when it refers to the chosen build's id.
        val previousFailedUpdate = failedUpdate?.takeIf { it.buildNumber == build.build.id }
        return if (patches != null) {
            ToolUpdate.Patches(build, PatchSequence(toolInstance, patches), previousFailedUpdate)
        } else {
            ToolUpdate.Full(build, previousFailedUpdate)
        }
    }

    /**
     * Ordinal numbers from buildMapper are compared when both sides have one; otherwise the
     * candidate's build id is compared with the installed build number.
     */
    private infix fun ToolBuild.succeedsTheBuildOf(tool: InstalledTool): Boolean {
        val appType = this@succeedsTheBuildOf.tool.applicationType
        val buildId = build.id
        val candidateOrdinalBuild = buildMapper.getOrdinalBuildNumber(appType, buildId)
        val currentOrdinalBuild = tool.ordinalBuildNumber
        return if (candidateOrdinalBuild != null && currentOrdinalBuild != null) {
            Logger.debug {
                "Calculating update for ${tool.toolId} comparing ordinal builds: $candidateOrdinalBuild and $currentOrdinalBuild"
            }

            candidateOrdinalBuild > currentOrdinalBuild
        } else {
            Logger.debug { "Calculating update for ${tool.toolId} comparing builds: $buildId and ${tool.buildNumber}" }
            buildId > tool.buildNumber
        }
    }
}
