/*
 * Routes incoming URIs to installed tools, either by starting a tool process or by passing the URI
 * to an IDE that is already running. canHandle accepts a URI when its host names a known channel
 * directly or matches a tool's activation hosts. handle passes the rate limiter first and then
 * dispatches on the first path segment. Project commands look for a running process that has a
 * suitable connection, or else a known project, then pick a tool and open the project through the
 * IDE connection or the command line. "download" checks a download URL before launching, anything
 * else launches the matched tool with the URI, and project and download results are reported to
 * usage counters.
 */
package com.jetbrains.toolbox.tools

import com.intellij.station.comms.common.services.IdeProtocolHandlerRequest
import com.intellij.station.comms.common.services.IdeProtocolHandlerService
import com.intellij.station.comms.common.services.RequestFocusMetaInfo
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.common.RateLimiter
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.common.extensions.toUriOrNull
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.InstalledToolOpenProject
import com.jetbrains.toolbox.project.LinkedProject
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.VcsRepository
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.station.comms.services.StationServicesClientProvider
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import java.net.URI
import kotlin.collections.asSequence
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

class ToolManagerProtocolHandler(
    private val processLauncher: ProcessLauncher,
    private val tools: StateFlow<Map<ChannelId, ChannelState>>,
    private val availableTools: StateFlow<AvailableTools>,
    private val projectManager: ProjectManager,
    private val rateLimiter: RateLimiter,
    private val fusLogger: FeatureUsageLogger,
    private val toolProcessManager: ToolProcessManager,
    private val stationClientProvider: StationServicesClientProvider,
) : ProtocolHandler {

    /**
     * A host ending in this suffix names a channel directly, so the host "abc.tool" maps to the
     * channel id "abc".
     */
    private val toolSuffix = ".tool"

    override fun canHandle(uri: URI): Boolean {
        // The host "fleet" is refused even when a tool lists it among its activation hosts.
        if (uri.host == "fleet") return false

        if (uri.host.asChannelId() != null) return true

        val foundTools = availableTools.value.tools
        if (foundTools.isEmpty()) {
            return false
        }
        // A tool with no activation or no hosts counts as no match.
        return foundTools.any { it.value.tool.activation?.hosts?.contains(uri.host) ?: false }
    }

    /**
     * Gives the id only when the suffix is present and the id is a key of the current tools map.
     * For example, "x.tool" with no channel "x" gives null, so canHandle falls back to
     * activation-host matching.
     */
    private fun String.asChannelId(): String? {
        if (!endsWith(toolSuffix)) {
            return null
        }
        val id = removeSuffix(toolSuffix)

        return if (tools.value.containsKey(ChannelId(id))) {
            id
        } else {
            null
        }
    }

    override suspend fun handle(uri: URI) {
        // Rejected calls return before any dispatch, so no usage counter is logged for them.
        if (!rateLimiter.ensureRateLimit()) {
            Logger.debug("Suspiciously frequent call of JB protocol usage. Ignoring $uri")
            return
        }

        // The path "/checkout" splits into ["", "checkout"], so index 1 is the first segment. An
        // empty path yields [""], getOrNull(1) returns null, and the else branch runs.
        val pathElements = uri.path.split("/")
        when (pathElements.getOrNull(1)) {
            "diogen", "checkout", "navigate" -> {
                // The segment is passed on as the command, which later decides on a focus request,
                // on passing the project path for checkout, and on which counter is logged.
                handleProject(uri, pathElements[1])
                return
            }

            "download" -> {
                handleMatterhorn(uri)
                return
            }

            else -> {
                // The whole URI becomes the tool's single launch argument, and no usage counter is
                // logged on this path.
                uri.getToolByURL()?.let {
                    handleDefault(it, uri.toString())
                } ?: run {
                    Logger.warn("Couldn't find a tool to handle '$uri', and no special handling is available")
                }
            }
        }
    }

    /**
     * The result joins two lists: projects linked as VCS roots to repositories whose clone URL
     * string equals checkout.repo, then file-system projects whose name equals the project
     * parameter. The same project can appear in both parts, and ids that resolve to nothing or to
     * non-file-system projects are dropped.
     */
    private fun filterProjects(query: Map<String, String>): List<FileSystemProject> {
        val remoteUrl = query["checkout.repo"]
        val projectName = query["project"]
        val projects = projectManager.state.value
        return projects.projects
            .filterIsInstance<VcsRepository>()
            .filter { it.cloneUrl.toString() == remoteUrl }
            .flatMap { vcsRepository ->
                val linkedProjects = projects.linkedProjects[vcsRepository.id] ?: emptyList()
                linkedProjects
                    .filterIsInstance<LinkedProject.IsVcsRoot>()
                    .map { linkedVcsRoot -> projects[linkedVcsRoot.projectId] }
            }
            .filterIsInstance<FileSystemProject>() + projects.projects
            .filterIsInstance<FileSystemProject>()
            .filter { it.name == projectName }
    }

    /**
     * Returns at most one non-null element. It gives a connection when some process holds a
     * matched project and its connection supports the protocol handler service, otherwise the
     * first matched project, otherwise two nulls.
     */
    private suspend fun findProcessOrProject(query: Map<String, String>): Pair<FileSystemProject?, IdeConnection?> {
        val processes = toolProcessManager.getProcesses().value
        val matchedProjects = filterProjects(query)
        val projects = matchedProjects
            .map { it.id }
            .toSet()

        val processesWithConnection = processes.filter { process ->
            val state = process.getState().value
            // The state must implement both interfaces so that it exposes both its projects and
            // its connection.
            if (state is ToolProcessState.MaybeHasConnection && state is ToolProcessState.HasProjects) {
                val isProcessWithProjects = state.projects.any { projects.contains(it) }
                isProcessWithProjects && state.connection?.supports(IdeProtocolHandlerService) == true
            } else {
                false
            }
        }
        return when (processesWithConnection.size) {
            0 -> {
                if (projects.isEmpty()) {
                    Pair(null, null)
                } else {
                    Pair(matchedProjects[0], null) // just use the first one
                }
            }

            else -> {
                // When several processes qualify, the first in process-list order wins.
                val firstProcess = processesWithConnection[0]
                val state = firstProcess.getState().value
                Pair(null, (state as? ToolProcessState.MaybeHasConnection)?.connection)
            }
        }
    }

    /**
     * A requested exact tool only triggers a log line on a channel mismatch, because the
     * already-running process is used either way.
     */
    private suspend fun URI.openViaIdeConnection(
        query: Map<String, String>,
        connection: IdeConnection,
        command: String,
        exactTool: Pair<ChannelId, ToolInstance>?,
    ): Boolean {
        val process = toolProcessManager.findByPid(Pid(connection.pid))
        val processState = process?.getState()?.value
        if (exactTool != null) {
            if (processState is ToolProcessState.MaybeHasChannelId) {
                val channelId = processState.channelId
                if (channelId != exactTool.first) {
                    Logger.info("Requested channel ID ${exactTool.first} doesn't match the channel ID of running tool ${channelId ?: "null"}, will use the running tool")
                }
            }
        }
        val client = stationClientProvider.clientFor(connection)
        val projects = filterProjects(query)
            .map { it.id }
            .toSet()
        val projectInProcess =
            (processState as? ToolProcessState.HasProjects)?.projects?.firstOrNull { projects.contains(it) }?.value
        // For checkout, when the process already holds a matched project, the IDE is asked to
        // focus that project rather than handle the URI again. Otherwise the full URI string goes
        // to the protocol handler service, and success means exit code 0.
        return if (command == "checkout" && connection.supports(RequestFocusMetaInfo) && projectInProcess != null) {
            client.request(RequestFocusMetaInfo, RequestFocusMetaInfo.FocusRequest(true, projectInProcess)).success
        } else {
            val response = client.request(IdeProtocolHandlerService, IdeProtocolHandlerRequest(toString()))
            (response.exitCode == 0).also {
                response.message?.let { info -> Logger.info("URL open for $this: IDE says $info") }
            }
        }
    }

    /**
     * Returns false when no tool was chosen; otherwise it returns handleDefault's result.
     */
    private fun openViaCommandLine(
        toolToUseBasedOnProject: Pair<ChannelId, ToolInstance>?,
        command: String,
        project: FileSystemProject,
        uri: URI,
    ): Boolean {
        return if (toolToUseBasedOnProject != null) {
            val tool = toolToUseBasedOnProject.second
            // The project already exists on disk, so checkout opens its local path instead of the
            // URI.
            if (command == "checkout") {
                handleDefault(tool, project.path.toString())
            } else {
                handleDefault(tool, uri.toString())
            }
        } else {
            Logger.info("No tool found to open $uri (existing project open)")
            false
        }
    }

    /**
     * Only the first process of the channel is checked, so null is returned if that process's
     * connection lacks the protocol handler service, even when a later process would support it.
     */
    private suspend fun tryFindIdeConnection(channelId: ChannelId): IdeConnection? {
        val matchingProcesses = toolProcessManager.getProcessesForChannel(channelId).value
        if (matchingProcesses.size > 1) {
            Logger.info("Found more than one process for channel $channelId, will use the first one")
        }
        val first = matchingProcesses.firstOrNull()
        val firstProcessState = first?.getState()?.value
        val connection = (firstProcessState as? ToolProcessState.MaybeHasConnection)?.connection
        return if (connection?.supports(IdeProtocolHandlerService) == true) {
            connection
        } else {
            null
        }
    }

    /**
     * Prefers the project's top-sorted launch method when it opens with an installed tool. If that
     * channel's state does not convert to a tool instance, the result is null with no host-based
     * fallback.
     */
    private fun URI.getToolToUse(projectId: ProjectId?): Pair<ChannelId, ToolInstance>? {
        val launchMethod = projectId?.let { projectManager.state.value.sortedLaunchMethods(it).firstOrNull() }
        return if (launchMethod is InstalledToolOpenProject) {
            val channelId = launchMethod.channelId
            val tool = tools.value[channelId]?.toToolInstanceOrNull()
            tool?.let { channelId to tool }
        } else {
            Logger.info("URL open for $this: launch method not available ($launchMethod)")
            // This path is taken with no project or with another launch method, and it picks the
            // first installed tool whose type matches the host's first label.
            getAppTypeByURL()
                .firstInstalledMatchingTool()
        }
    }

    /**
     * Tool choice runs in order: exact ".tool" host, then the project's launch method, then host
     * matching. A connection is then sought on the chosen tool's channel if none was found yet.
     */
    private suspend fun handleProject(uri: URI, command: String) {
        var openMethod: String? = null
        var protocol: String? = null
        var status = false
        try {
            val query = uri.parseQuery()
            // The protocol is recorded only for the usage counter.
            protocol = query["checkout.repo"]?.getProtocol()
            val (project, foundConnection) = findProcessOrProject(query)
            var connection = foundConnection
            val exactTool = uri.getExactToolByURL()
            val toolToUseBasedOnProject = exactTool ?: uri.getToolToUse(project?.id)
            if (connection == null && toolToUseBasedOnProject != null) {
                connection = tryFindIdeConnection(toolToUseBasedOnProject.first)
            }

            if (connection == null) {
                if (project != null) {
                    openMethod = "open"
                    status = openViaCommandLine(
                        toolToUseBasedOnProject = toolToUseBasedOnProject,
                        command = command,
                        project = project,
                        uri = uri
                    )
                } else {
                    Logger.info("No project or process found for $uri")
                    // Without a project or connection, only checkout launches a tool with the URI;
                    // other commands end with status false.
                    if (command == "checkout") {
                        openMethod = "checkout"
                        if (toolToUseBasedOnProject != null) {
                            status = handleDefault(toolToUseBasedOnProject.second, uri.toString())
                        } else {
                            Logger.info("No tool found to check out a project for '$uri'")
                        }
                    }
                }
            } else {
                openMethod = "open"
                status = uri.openViaIdeConnection(query, connection, command, exactTool)
            }
        } catch (e: Exception) {
            // Any exception leaves status false, and the counter below is still sent.
            Logger.warn(e, "Couldn't handle URI '$uri")
        }

        if (command == "navigate") {
            fusLogger.logVararg(Fus.Counters.Extension.navigate) {
                host = uri.host
                successful = status
            }
        } else {
            fusLogger.logVararg(Fus.Counters.Extension.project) {
                host = uri.host
                this.protocol = protocol
                action = openMethod
                successful = status
            }
        }
    }

    /**
     * Launches with two arguments, the marker "matterhornProjectOpener" and the URI. Because &&
     * short-circuits, an unknown tool or a rejected URL skips the launch.
     */
    private fun handleMatterhorn(uri: URI) {
        val tool = uri.getToolByURL()
        var protocol: String? = null
        var status = false
        try {
            val query = uri.parseQuery()
            val downloadUrl = query["url"]
            protocol = downloadUrl?.getProtocol()
            status = tool != null && isDownloadUrlValid(downloadUrl) &&
                    handleDefault(tool, "matterhornProjectOpener", uri.toString())
        } catch (e: Exception) {
            Logger.warn(e, "Couldn't handle '$uri'")
        }
        fusLogger.logVararg(Fus.Counters.Extension.matterhorn) {
            host = uri.host
            this.protocol = protocol
            action = "download"
            successful = status
        }
    }

    /**
     * Returns true as soon as launch returns without throwing, so it reports only that the launch
     * call completed.
     */
    private fun handleDefault(tool: ToolInstance, vararg parameter: String): Boolean {
        try {
            processLauncher.launch(ToolParameters.of(tool), ProcessParameters(parameter.toList(), false, true))
            return true
        } catch (e: Exception) {
            Logger.warn(
                e,
                "Tool ${tool.channel.displayNameWithVersion(tool.tool)} failed to start " +
                        "with parameters [${parameter.joinToString { "'$it'" }}]"
            )
            return false
        }
    }

    /**
     * The parsed host must equal one of the two listed hosts exactly, so any other host,
     * subdomains included, is rejected.
     */
    private fun isDownloadUrlValid(downloadUrl: String?): Boolean {
        if (downloadUrl == null) {
            Logger.warn("Missing query parameter 'url'")
            return false
        }

        val downloadUri = downloadUrl.toUriOrNull()
        if (downloadUri == null) {
            Logger.warn("Couldn't parse download URL $downloadUrl")
            return false
        }
        if (downloadUri.host != "matterhorn.labs.jb.gg" && downloadUri.host != "dev-matterhorn.labs.jb.gg") {
            Logger.warn("Invalid download URL host '${downloadUri.host}'")
            return false
        }

        return true
    }

    /**
     * For example, host "abc.tool" gives channel "abc" and a pair only if that channel's state
     * converts to a tool instance.
     */
    private fun URI.getExactToolByURL(): Pair<ChannelId, ToolInstance>? =
        host.asChannelId()?.let { channelId ->
            tools.value[ChannelId(channelId)]?.toToolInstanceOrNull()?.let {
                ChannelId(channelId) to it
            }
        }

    private fun URI.getAppTypeByURL(): Set<ApplicationType> {
        // Only the first host label counts, so "idea.example" becomes "idea" and a host without
        // dots is used whole.
        val remoteHost = host.split(".")[0]
        return remoteHost.applicationTypes()
    }

    /**
     * Walks the tools map in its iteration order and returns the first channel whose toolId is in
     * the set and whose state converts.
     */
    private fun Set<ApplicationType>.firstInstalledMatchingTool(): Pair<ChannelId, ToolInstance>? {
        return tools.value.asSequence()
            .filter { this.contains(it.value.tool.toolId) }
            .firstNotNullOfOrNull { (channelId, channelState) ->
                channelState.toToolInstanceOrNull()?.let { channelId to it }
            }
    }

    private fun URI.getToolByURL(): ToolInstance? {
        return try {
            // The exact channel match wins over host-label matching, and exceptions are logged and
            // turned into null.
            getExactToolByURL()?.second ?: getAppTypeByURL().firstInstalledMatchingTool()?.second
        } catch (e: Exception) {
            Logger.warn(e)
            null
        }
    }

    /**
     * Collects the keys of available tools whose activation hosts contain this label.
     */
    private fun String.applicationTypes(): Set<ApplicationType> {
        return availableTools.value.tools
            .filterValues { this in it.tool.activation?.hosts.orEmpty() }
            .keys
    }

    private fun String.getProtocol(): String? {
        return when {
            // Covers scp-style addresses such as "git@host:repo", which count as ssh; other forms
            // give null.
            startsWith("git@") -> "ssh"
            startsWith("ssh://") -> "ssh"
            startsWith("https://") -> "https"
            startsWith("http://") -> "http"
            else -> null
        }
    }
}
