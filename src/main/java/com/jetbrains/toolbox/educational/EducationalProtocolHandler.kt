/*
 * Turns an "educational" protocol URI into an opened course. It parses the query into an
 * OpenCourseRequest and drops a URI while an identical one is still being processed. It then waits
 * briefly for a progress session, optionally asks for a login, and finds or installs a compatible
 * tool. After that it reconfigures the tool and launches it with openCourse arguments. Each stage
 * is reported to EducationalProgressManager under the request's sessionId, and usage counters are
 * logged when the request starts, after the tool step, and after launch.
 */
package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.educational.EducationalToolManager.Failed
import com.jetbrains.toolbox.educational.EducationalToolManager.InstalledOrFound
import com.jetbrains.toolbox.educational.EducationalToolManager.InstalledToolInfo
import com.jetbrains.toolbox.educational.EducationalToolManager.Installing
import com.jetbrains.toolbox.educational.EducationalToolManager.NotFound
import com.jetbrains.toolbox.educational.EducationalToolManager.Started
import com.jetbrains.toolbox.educational.EducationalToolManager.ToolInstallationState
import com.jetbrains.toolbox.educational.progress.EducationalProgressManager
import com.jetbrains.toolbox.educational.progress.ProgressEvent
import com.jetbrains.toolbox.educational.progress.ProgressEvent.ErrorKind.ToolInstallationFailed
import com.jetbrains.toolbox.educational.progress.ProgressEvent.ErrorKind.ToolNotFound
import com.jetbrains.toolbox.educational.progress.SessionId
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/**
 * Implements ProtocolHandler for course-opening links; `os` decides whether launch arguments get
 * Windows quote escaping.
 */
class EducationalProtocolHandler(
    private val educationalJBALoginManager: EducationalJBALoginManager,
    private val educationalToolManager: EducationalToolManager,
    private val educationalToolReconfiguratorFactory: EducationalToolReconfiguratorFactory,
    private val educationalProgressManager: EducationalProgressManager,
    private val toolManager: ToolManager,
    private val toolLauncher: ToolLauncher,
    private val statisticsManager: StatisticsManager,
    private val i18n: I18n,
    private val notifications: Notifications,
    private val windowManager: WindowManager,
    private val os: OS.Type,
) : ProtocolHandler {

    /**
     * URIs currently being handled, shared across concurrent handle calls; add and remove on this
     * thread-safe set are what stop a second identical URI from running while the first is in
     * progress.
     */
    private val processingUris = ConcurrentHashMap.newKeySet<URI>()

    /**
     * Routing uses only the host part, so any path or query under the "educational" host is
     * accepted here and validated later by parse.
     */
    override fun canHandle(uri: URI): Boolean {
        return uri.host == "educational"
    }

    /**
     * An unparseable URI returns before the window is shown; a duplicate still brings the window
     * forward and is then skipped.
     */
    override suspend fun handle(uri: URI) {
        val openCourseRequest = parse(uri) ?: return
        windowManager.showWindow()
        if (!processingUris.add(uri)) {
            Logger.info("$uri is already processing")
            return
        }
        try {
            processOpenCourseRequest(openCourseRequest)
        } finally {
            // Runs even when processing throws or the coroutine is cancelled, so the same URI can
            // be retried afterwards.
            processingUris.remove(uri)
        }
    }

    companion object {
        /**
         * Together with the interval below, the session wait polls at most about ten times before
         * giving up.
         */
        private val SESSION_CONNECTION_MAX_WAITING_TIME = 1.seconds
        private val SESSION_CONNECTION_CHECK_INTERVAL = 100.milliseconds
        /**
         * Plugin version threshold at or above which the launch arguments also carry the
         * serialized course parameters.
         */
        private val PLUGIN_2025_3 = BuildNumber("2025.3")
    }

    private suspend fun processOpenCourseRequest(openCourseRequest: OpenCourseRequest) {
        // Waiting first gives a listening client the chance to connect, so that the Started event
        // below reaches it.
        waitForProgressSessionConnection(openCourseRequest)

        educationalProgressManager.reportProgress(openCourseRequest.sessionId, ProgressEvent.Started)
        statisticsManager.logger.logVararg(Fus.Counters.Educational.openCourseRequest) {
            this.courseId = openCourseRequest.courseId
            this.source = openCourseRequest.source
        }
        // A failed or declined login does not stop the flow; only a successful one shows the
        // window again.
        if (openCourseRequest.needToLogin) {
            val loggedIn = educationalJBALoginManager.initiateJBALoginAndWait()
            if (loggedIn) {
                windowManager.showWindow()
            }
        }
        val toolInstallationInfo = findSuitableToolOrInstall(openCourseRequest)

        statisticsManager.logger.logVararg(Fus.Counters.Educational.toolInstallation) {
            this.courseId = openCourseRequest.courseId
            this.source = openCourseRequest.source
            this.tool = toolInstallationInfo?.tool?.toolId
            this.version = toolInstallationInfo?.tool?.buildNumber
            // A null result means no terminal InstalledOrFound state was reached; otherwise the
            // installed flag separates a fresh install from an existing tool.
            this.installation = when {
                toolInstallationInfo == null -> FusEnums.EducationalToolInstallation.FAILED_TO_INSTALL
                toolInstallationInfo.installed -> FusEnums.EducationalToolInstallation.INSTALLED
                else -> FusEnums.EducationalToolInstallation.FOUND
            }
        }

        val channelId = toolInstallationInfo?.channelId
        // The NotFound or Failed error was already sent to the session while the installation flow
        // was collected, so only a notification is shown here.
        if (channelId == null) {
            notifications.showErrorMessage(i18n.tr("Failed to find or install IDE to open a course"))
            return
        }
        educationalProgressManager.reportProgress(openCourseRequest.sessionId, ProgressEvent.Configuring)
        val educationalToolReconfigurator =
            educationalToolReconfiguratorFactory.createToolReconfigurator(openCourseRequest)
        toolManager.reconfigure(channelId, educationalToolReconfigurator)

        // Suspends until the reconfigurator's progress flow emits Finished; the cast always
        // matches because first returns only an element that passed the predicate, and a flow
        // ending without Finished makes first throw.
        val result =
            educationalToolReconfigurator.progress.first { it is EducationalToolReconfigurator.State.Finished } as
                    EducationalToolReconfigurator.State.Finished

        // If the plugin was not installed, the request ends with a ConfigurationFailed error and a
        // notification naming the tool, and nothing is launched.
        if (!result.jetBrainsAcademyPluginInstalled) {
            educationalProgressManager.reportProgress(
                openCourseRequest.sessionId,
                ProgressEvent.Error(ProgressEvent.ErrorKind.ConfigurationFailed)
            )

            val toolVersion = toolInstallationInfo.tool.versionName
            val toolName = toolInstallationInfo.tool.toolName
            val notificationMessage =
                i18n.tr(
                    "Failed to configure {{toolName}} {{toolVersion}} to open a course",
                    "toolName" to toolName,
                    "toolVersion" to toolVersion
                )

            notifications.showErrorMessage(notificationMessage)
            return
        }
        educationalProgressManager.reportProgress(openCourseRequest.sessionId, ProgressEvent.Configured)

        val launchArgs = createOpenCourseCommandArgs(openCourseRequest)
        val deferred = toolLauncher.launchTool(channelId, null, false, null, launchArgs)
        // Finished is reported only after the launch completes, and the final counter is logged
        // after that.
        deferred.await()
        educationalProgressManager.reportProgress(openCourseRequest.sessionId, ProgressEvent.Finished)

        statisticsManager.logger.logVararg(Fus.Counters.Educational.openCourseDialog) {
            this.courseId = openCourseRequest.courseId
            this.source = openCourseRequest.source
            this.tool = toolInstallationInfo.tool.toolId
            this.version = toolInstallationInfo.tool.buildNumber
        }
    }

    private suspend fun waitForProgressSessionConnection(openCourseRequest: OpenCourseRequest) {
        // A request without a session id has no client to wait for.
        if (openCourseRequest.sessionId == SessionId.NULL) return
        // On timeout withTimeoutOrNull returns null instead of throwing, so the check below
        // decides which outcome is logged.
        withTimeoutOrNull(SESSION_CONNECTION_MAX_WAITING_TIME) {
            while (!educationalProgressManager.sessions.contains(openCourseRequest.sessionId)) {
                Logger.debug("Can't find connection for sessionId ${openCourseRequest.sessionId}")
                delay(SESSION_CONNECTION_CHECK_INTERVAL)
            }
        }
        if (educationalProgressManager.sessions.contains(openCourseRequest.sessionId)) {
            Logger.debug("Connection for sessionId ${openCourseRequest.sessionId} found!")
        } else {
            Logger.debug("No connection for sessionId ${openCourseRequest.sessionId}")
        }
    }

    /**
     * Each intermediate state is forwarded as a progress event; first stops collecting at the
     * first terminal state, and only InstalledOrFound yields a result, otherwise null.
     */
    private suspend fun findSuitableToolOrInstall(openCourseRequest: OpenCourseRequest): InstalledToolInfo? {
        val state =
            educationalToolManager.findSuitableToolOrInstall(openCourseRequest.compatibleToolIds, openCourseRequest.minToolVersion)
                .onEach {
                    val message: ProgressEvent = toProgressMessage(it)
                    educationalProgressManager.reportProgress(openCourseRequest.sessionId, message)
                }.first { it is EducationalToolManager.TerminalToolInstallationState }
        if (state !is InstalledOrFound) return null
        return state.info
    }

    /**
     * Exhaustive mapping from installation states to client progress events, with NotFound and
     * Failed as the error kinds.
     */
    private fun toProgressMessage(state: ToolInstallationState): ProgressEvent {
        return when (state) {
            Started -> ProgressEvent.ToolInstallationStarted
            NotFound -> ProgressEvent.Error(ToolNotFound)
            is Installing -> ProgressEvent.ToolInstallation(state.build)
            Failed -> ProgressEvent.Error(ToolInstallationFailed)
            is InstalledOrFound -> ProgressEvent.ToolInstalledOrFound(state.info)
        }
    }

    /**
     * courseId, source and a non-blank tools value are required, and a missing one yields null.
     * Every recognised key is removed, so the remaining entries become courseParams. Example:
     * "courseId=7&source=web&tools=a,b&x=1" gives tools [a, b], a minimum tool and plugin version
     * of ZERO, channel "stable", login false, and courseParams {x=1}.
     */
    private fun parse(uri: URI): OpenCourseRequest? {
        val parsedQuery = uri.parseQuery().toMutableMap()

        val courseId = parsedQuery.remove("courseId") ?: return null
        val source = parsedQuery.remove("source") ?: return null
        val tools = parsedQuery.remove("tools")
        if (tools.isNullOrBlank()) return null

        val minToolVersion = parsedQuery.remove("minToolVersion")?.let { BuildNumber(it) } ?: BuildNumber.ZERO
        val minPluginVersion = parsedQuery.remove("minPluginVersion")?.let { BuildNumber(it) } ?: BuildNumber.ZERO
        val pluginChannel = parsedQuery.remove("pluginChannel") ?: "stable"
        val sessionId = SessionId.from(parsedQuery.remove("sessionId"))
        // toBoolean is true only for "true", ignoring case; any other value, or no value, means no
        // login.
        val needToLogin = parsedQuery.remove("login")?.toBoolean() ?: false

        // The split does not trim, so "a, b" yields the ids "a" and " b".
        val compatibleToolIds = tools.split(",").map { ApplicationType(it) }

        return OpenCourseRequest(
            courseId,
            source,
            compatibleToolIds,
            minToolVersion,
            minPluginVersion,
            pluginChannel,
            sessionId,
            needToLogin,
            parsedQuery
        )
    }

    /**
     * Example: source "web", courseId "7" and minPluginVersion 2025.3 give [openCourse, --web, 7,
     * --course-params, {"x":"1"}]; below 2025.3 the last two entries are omitted. The comparison
     * is inclusive.
     */
    private fun createOpenCourseCommandArgs(openCourseRequest: OpenCourseRequest): List<String> {
        val somethingGreaterThan2025_3 = openCourseRequest.minPluginVersion >= PLUGIN_2025_3
        var source = openCourseRequest.source
        var courseId = openCourseRequest.courseId
        // Only double quotes and the backslashes right before them are escaped; the values are not
        // wrapped in quotes here.
        if (os == OS.Type.Windows) {
            source = escapeWindowsArgument(source)
            courseId = escapeWindowsArgument(courseId)
        }
        return if (somethingGreaterThan2025_3) {
            // Encodes the leftover query entries as a JSON object, whose double quotes then need
            // Windows escaping.
            var serializedCourseParams = Json.encodeToString(openCourseRequest.courseParams)
            if (os == OS.Type.Windows) {
                serializedCourseParams = escapeWindowsArgument(serializedCourseParams)
            }
            listOf(
                "openCourse",
                "--" + source,
                courseId,
                "--course-params",
                serializedCourseParams,
            )
        } else {
            listOf(
                "openCourse",
                "--" + source,
                courseId,
            )
        }
    }

    /**
     * Doubles each run of backslashes that directly precedes a double quote, then escapes the
     * quote itself. Example: a"b becomes a\"b, and a\"b (one backslash) becomes a\\\"b.
     * Backslashes that are not followed by a quote are left unchanged.
     */
    private fun escapeWindowsArgument(arg: String): String {
        return Regex("(\\\\*)\"").replace(arg) { match ->
            val backslashes = match.groupValues[1]
            backslashes + backslashes + "\\\""
        }
    }
}
