/*
 * Turns URIs whose host is "client" into a launched Code With Me client, and also joins enterprise
 * sessions directly through joinCwme. handle delegates to handleOrError, which requires the path
 * code-with-me/join and then calls join. join reads the "v" query parameter: its first character
 * picks the link origin and the rest is a version number. Together they build a ClientJoinData,
 * either from a Base64 join link or from a server prejoin. runCwm shows the window and launches
 * the client through jbClientManager. It then drives a progress notification by combining the
 * launch stages with the installed tool's state, and reports failures as snackbars.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.codeWithMe.lobby.SessionPrejoinResponse
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.gateway.ToolCounterpart.IntelliJToolCounterpart
import com.jetbrains.toolbox.gateway.error.CWMLobbyError
import com.jetbrains.toolbox.gateway.error.CWMLobbyError.CWMError
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.jbclient.enterprise.EnterpriseCodeWithMeSessionProvider
import com.jetbrains.toolbox.jbclient.model.ClientJoinData
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.manager.ProgressNotification
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.HasCustomName
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ToolDescription

import java.net.URI
import java.util.Base64

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger

/**
 * Handles URIs with the `client` host, joining Code With Me sessions.
 */
class JBClientProtocolHandler(
    private val jbClientManager: JBClientManager,
    private val toolStateManager: ToolStateManager,
    private val toolSettingsManager: ToolSettingsManager,
    private val sessionProvider: EnterpriseCodeWithMeSessionProvider,
    private val windowManager: WindowManager,
    private val snackbarManager: SnackbarManager,
    private val notificationManager: NotificationManager,
    private val i18n: StateFlow<I18n>,
    private val scope: CoroutineScope
) : ProtocolHandler, CodeWithMeJoinService {

    /**
     * Values compared against the URI host and the first two non-blank path segments.
     */
    companion object {
        const val JBCLIENT_HOST = "client"
        const val CWM_PATH_SEGMENT = "code-with-me"
        const val CWM_JOIN_PATH_SEGMENT = "join"
    }

    /**
     * Only the host is checked here; the path is validated later by handleOrError, which throws
     * for anything other than code-with-me/join.
     */
    override fun canHandle(uri: URI): Boolean {
        return uri.host == JBCLIENT_HOST
    }

    override suspend fun handle(uri: URI) {
        try {
            handleOrError(uri)
        } catch (cwmError: CWMLobbyError) {
            // Lobby errors reach the user as an in-app snackbar, localized with the current i18n
            // value, and are also logged.
            snackbarManager.showSnackbar(snackbarManager.inAppNotification(cwmError.localized.localize(i18n.value)))
            Logger.warn(cwmError, "Can't handle client uri=$uri")
        } catch (t: Throwable) {
            // lets cancellation propagate instead of logging it
            currentCoroutineContext().ensureActive()
            // Any other failure is only logged, with no snackbar shown.
            Logger.warn(t, "Can't handle client uri=$uri")
        }
    }

    internal suspend fun handleOrError(uri: URI) {
        // Empty pieces from leading, trailing or doubled slashes are dropped, so
        // "//code-with-me/join/" yields ["code-with-me", "join"].
        val segments = uri.path.split("/").filter { it.isNotBlank() }
        if (segments.isEmpty()) {
            throw CWMError("no URI segments")
        }
        if (segments.first() != CWM_PATH_SEGMENT) {
            throw CWMError("Unknown first segment: ${segments.first()}")
        }
        if (segments.size == 1) {
            throw CWMError("no code with me subsegment")
        }
        // Only the second segment is compared, so a path such as code-with-me/join/extra still
        // reaches join.
        if (segments[1] == CWM_JOIN_PATH_SEGMENT) {
            join(uri)
            return
        }
        throw CWMError("unknown segments after ${segments.first()}")
    }

    /**
     * A general join action. Extracts parameters from a given link and launches JetBrains Client for the session.
     * If no join data is obtained, [join] returns without launching anything.
     */
    override suspend fun join(joinLink: URI) {
        Logger.info("Going to join cwm session")
        // Keys missing from the parsed query make getOrError throw a CWMError naming the key.
        val query = joinLink.parseQuery()
        val version = getOrError(query, "v")
        if (version.isEmpty()) {
            throw CWMError("version query parameter must not be empty")
        }
        if (version.length == 1) {
            throw CWMError("version query parameter must have at least 2 characters")
        }
        // The first character is the origin and the remainder must parse as a positive int. For
        // example, "c1" gives 'c' and 1, while "t02" gives 't' and 2, which the 't' branch then
        // rejects as too new. "c-1" parses to -1 and is rejected just above.
        val serverOrigin = version[0]
        val versionSnum = version.substring(1)
        val versionNumber = versionSnum.toIntOrNull() ?: throw CWMError("Failed to convert version number '$versionSnum' to int")
        if (versionNumber <= 0) {
            throw CWMError("Version number must be positive, actual: $versionNumber")
        }

        // Both known origins accept only version 1. The 'c' branch needs no server call, while the
        // 't' branch asks the session provider and may produce null.
        val joinData = when (serverOrigin) {
            'c' -> { // server origin is Code With Me plugin
                if (versionNumber > 1) {
                    throw CWMError("CWM link version is too new: $versionNumber")
                }
                val build = BuildNumber(getOrError(query, "build"))
                // The joinLink parameter is Base64 URL-safe text. A plugin link carries no token,
                // so the third argument is null.
                val joinLink = decodeJoinLink(getOrError(query, "joinLink"))
                ClientJoinData(IntelliJToolCounterpart.create(build), joinLink, null)
            }
            't' -> {
                if (versionNumber > 1) {
                    throw CWMError("TBE link version is too new: $versionNumber")
                }
                getTbeJoinData(query)
            }
            else -> {
                throw CWMError("Unknown server origin prefix $serverOrigin")
            }
        }
        // Only the 't' branch can yield null, when prejoin returns no session; this ends quietly
        // without a snackbar.
        if (joinData == null) {
            Logger.info("Didn't get client join data, will not continue")
            return
        }
        runCwm(joinData)
    }

    private suspend fun runCwm(clientJoinData: ClientJoinData) {
        // The window is brought forward before the launch so the progress notification and any
        // snackbar are visible.
        windowManager.showWindow()

        val jbClientLaunchInfo = jbClientManager.launch(
            clientJoinData.version,
            clientJoinData.joinLink,
            clientJoinData.token
        )

        val (cleanupChannel, progressFlow) = jbClientLaunchInfo
        // With no channel there is no installed tool to track, so the same failure snackbar that
        // errorHandler shows is displayed and no progress notification is created.
        if (cleanupChannel == null) {
            snackbarManager.showSnackbar(
                snackbarManager.cwmClientInstallationError(
                    i18n.value.tr(
                        "Starting JetBrains Client {{version}} failed",
                        "version" to clientJoinData.version.build.toString()
                    ),
                    clientJoinData.version.build.toString()
                )
            )
            return
        }
        // Shared by the failed-Finished branch and the catch below so both paths show an identical
        // message.
        val errorHandler: suspend () -> SnackbarResult = {
            snackbarManager.showSnackbar(
                snackbarManager.cwmClientInstallationError(
                    i18n.value.tr(
                        "Starting JetBrains Client {{version}} failed",
                        "version" to clientJoinData.version.build.toString()
                    ),
                    clientJoinData.version.build.toString()
                )
            )
        }
        val toolsFlow = toolStateManager.getInstalledTool(cleanupChannel)
        // Starting maps to null and is filtered out, so no notification appears until downloading
        // begins. Downloading shows the tool state's title and cancelability, with a progress
        // value only when the state is Updating. Finished closes the notification, and a false
        // result also launches the error snackbar in scope instead of awaiting it inside the
        // mapping.
        val notificationFlow = combineStates(progressFlow, toolsFlow) { launchStage, toolState ->
            Logger.debug("Progress flow collection state: ($launchStage, $toolState)")
            when (launchStage) {
                is JBClientManager.JBClientLaunchStage.Starting -> null
                is JBClientManager.JBClientLaunchStage.Downloading -> {
                    val progressState = (toolState?.state as? ToolDescription.Companion.State.Updating)?.progressState
                    if (toolState != null) {
                        ProgressNotification.InProgress(
                            toolState.state.title,
                            progressState,
                            toolState.state.isCancelable
                        )
                    } else {
                        null
                    }
                }
                is JBClientManager.JBClientLaunchStage.Finished -> {
                    if (!launchStage.result) {
                        scope.launch {
                            errorHandler()
                        }
                    }
                    ProgressNotification.Finished
                }
            }
        }
            .filterNotNull()
            .catch {
                // An error anywhere upstream in the combined flow is logged and the failure
                // snackbar is shown.
                Logger.error(it, "Finalizing JBClient progress flow due to error")
                errorHandler()
                ProgressNotification.Finished
            }
            .onEach {
                Logger.debug("Emitting progress notification for channel $cleanupChannel.\n$it")
            }
        // The display name is resolved in order: tool settings present gives the installed tool's
        // name with version, otherwise the tool's plain name, otherwise "JetBrains Client
        // <build>". When settings exist but no tool is installed, the let yields null and the run
        // fallback ends at the literal.
        val settings = toolSettingsManager.getSettings(cleanupChannel).value
        val toolName = settings?.let { toolSettings ->
            toolStateManager.getInstalledTool(cleanupChannel).value?.toolNameWithVersion(
                toolSettings as HasCustomName
            )
        } ?: run {
            toolStateManager.getInstalledTool(cleanupChannel).value?.toolName ?: "JetBrains Client ${clientJoinData.version.build}"
        }
        // The trailing lambda is the notification's cancel action; it cancels the install or
        // update for this channel in scope without blocking the caller.
        notificationManager.showCWMProgressNotification(
            toolName,
            notificationFlow
        ) {
            scope.launch {
                toolStateManager.cancelInstallOrUpdate(cleanupChannel)
            }
        }
    }

    override suspend fun joinCwme(baseUrl: String, authorization: String, sessionId: String) {
        // Unlike getTbeJoinData, this path passes an explicit authorization to dumbPrejoin and
        // performs no URL scheme check.
        val cwmSession: SessionPrejoinResponse? = sessionProvider.dumbPrejoin(baseUrl, sessionId, authorization)
        if (cwmSession == null) {
            // A missing session is only logged; no snackbar and no exception follow.
            Logger.warn("Can't get cwm session for id '$sessionId' from $baseUrl")
            return
        }
        val data = createCwmeClientJoinData(cwmSession)
        return runCwm(data)
    }

    private fun getOrError(query: Map<String, String>, queryKey: String): String {
        return query[queryKey] ?: throw CWMError("$queryKey query parameter is missing")
    }

    /**
     * The scheme is lowercased before comparison, so "HTTPS" passes. A URI without a scheme gives
     * null, which is not in the list and is rejected; malformed text makes the URI constructor
     * throw.
     */
    private fun validateUrl(url: String): URI {
            val allowedUrlSchemes = listOf("https", "http")
            val uri = URI(url)
            val scheme = uri.scheme?.lowercase()
            if (scheme !in allowedUrlSchemes) {
                throw CWMError("URL scheme ${uri.scheme} is not allowed. Only ${allowedUrlSchemes.joinToString()} are permitted.")
            }
            return uri
        }

    private suspend fun getTbeJoinData(query: Map<String, String>): ClientJoinData? {
        val baseURL = getOrError(query, "baseUrl").trimEnd('/')
        validateUrl(baseURL)
        val sessionId = getOrError(query, "sessionId")
        // A null prejoin result propagates to join, which logs and stops.
        val session = sessionProvider.prejoin(baseURL, sessionId) ?: return null
        return createCwmeClientJoinData(session)
    }

    private fun createCwmeClientJoinData(cwmSession: SessionPrejoinResponse): ClientJoinData {
        val version = BuildNumber(cwmSession.ijClientBuildNumber)
        val joinLink = URI(cwmSession.joinLink)
        val joinCounterpart = IntelliJToolCounterpart.create(version)
        // The token is optional and only its value is passed on.
        return ClientJoinData(joinCounterpart, joinLink, cwmSession.joinToken?.value)
    }

    private fun decodeJoinLink(joinLink: String): URI {
        // Any exception from Base64 decoding or URI parsing is wrapped in a CWMError, so bad links
        // surface through handle as a snackbar.
        try {
            val decodedString = Base64.getUrlDecoder().decode(joinLink).decodeToString()
            return URI(decodedString)
        } catch (e: Exception) {
            throw CWMError(e)
        }
    }

}
