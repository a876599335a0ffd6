/*
 * Fetches prejoin data for a Code With Me session from an enterprise server, using either an
 * Authorization header supplied by the caller or one obtained for the signed-in enterprise
 * account. prejoin first resolves an account whose server URL matches baseUrl, which may ask the
 * user through snackbars to log out of another organization or to join by opening the server URL.
 * It then gets the auth header inside a fresh download session and hands everything to the shared
 * request helper. That helper sends a GET, decodes a successful body and turns each failing status
 * code into a CWMLobbyError subtype.
 */
package com.jetbrains.toolbox.jbclient.enterprise

import com.jetbrains.codeWithMe.lobby.SessionPrejoinResponse
import com.jetbrains.codeWithMe.lobby.lobbyModelClientJsonFormat
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.LoginRequiredException
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.gateway.error.CWMLobbyError
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadSession
import com.jetbrains.toolbox.network.await
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import org.tinylog.kotlin.Logger

class EnterpriseCodeWithMeSessionProvider(
    private val accountManager: AccountManager,
    private val downloadManager: DownloadManager,
    private val urlHandler: UrlHandler,
    private val snackbarManager: SnackbarManager,
    private val windowManager: WindowManager,
) {
    /**
     * Skips account resolution and login prompts entirely; the caller's authorization string is
     * sent as-is in a newly created download session.
     */
    suspend fun dumbPrejoin(
        baseUrl: String,
        sessionId: String,
        authorization: String,
    ): SessionPrejoinResponse {
        val session = downloadManager.createSession()
        return getSessionPrejoinResponse(baseUrl, sessionId, session, authorization)
    }

    suspend fun prejoin(
        baseUrl: String,
        sessionId: String,
    ): SessionPrejoinResponse? {
        // Null covers a declined prompt, a logout from a different organization, and a login wait
        // that timed out; in every one of these cases the method returns null.
        val activeAccount = getAccountForTbe(baseUrl)
        if (activeAccount == null) {
            Logger.info("Didn't get active account data matching the $baseUrl, will not continue")
            return null
        }

        val session = downloadManager.createSession()
        // The header is fetched inside the same session that later carries the HTTP call. A
        // LoginRequiredException is not rethrown: it offers the join prompt, and the method
        // returns null whatever the user picks.
        val authorization = try {
            withContext(session) {
                accountManager.enterprise.getAuth(activeAccount.id).header
            }
        } catch (e: LoginRequiredException) {
            joinTbe(baseUrl)
            return null
        }

        require(activeAccount.tbeServerUrl.trimEnd('/') == baseUrl)

        return getSessionPrejoinResponse(baseUrl, sessionId, session, authorization)
    }

    private suspend fun getSessionPrejoinResponse(
        baseUrl: String,
        sessionId: String,
        session: DownloadSession,
        authorization: String,
    ): SessionPrejoinResponse {
        val request = Request.Builder().get()
            .url("$baseUrl/api/cwm/$sessionId")
            .header("Authorization", authorization)
            .header("Accept", "application/json")
            .build()
        val response = session.httpClient.newCall(request).await()
        // The body is read once, before branching, so both the success path and the error paths
        // use the same string.
        val bodyString = response.body?.string()
        return if (response.isSuccessful) {
            if (bodyString == null) {
                throw IllegalArgumentException("Response was successful, but it doesn't contain a body")
            }

            // The raw body is logged only at debug level; the thrown CWMError carries a generic
            // message without it.
            runCatching {
                lobbyModelClientJsonFormat.decodeFromString<SessionPrejoinResponse>(bodyString)
            }.getOrElse { throwable ->
                Logger.debug(throwable, "Failed to deserialize response body: $bodyString")
                throw CWMLobbyError.CWMError("Failed to deserialize response body")
            }
        } else if (response.isRedirect) {
            error("Can't handle redirects yet")
        } else {
            when (response.code) {
                400 -> {
                    // Parsing is lenient: a body that is not JSON, or not a JSON object, yields
                    // null, and the message falls back to "<Bad request>".
                    val error = bodyString?.let { jsonString ->
                        runCatching { Json.parseToJsonElement(jsonString) }.getOrNull() as? JsonObject
                    }
                    val message = error?.get("message")?.jsonPrimitive?.content
                        ?: "<Bad request>"
                    throw CWMLobbyError.MalformedCWMRequest(message)
                }

                // Carries the full requested URL, including the session id.
                401 -> throw CWMLobbyError.AuthenticationRequired(request.url.toUrl())

                402 -> {
                    val error = bodyString?.let { jsonString ->
                        runCatching { Json.parseToJsonElement(jsonString) }.getOrNull() as? JsonObject
                    }
                    // A missing or non-numeric "sessionsLimit" becomes null rather than failing.
                    val sessionLimit = error?.get("sessionsLimit")?.jsonPrimitive?.content?.toIntOrNull()
                    val message = error?.get("message")?.jsonPrimitive?.content
                    throw CWMLobbyError.SessionsLimitReached(message, sessionLimit)
                }

                // Both codes are handled the same way, and each field is optional.
                403, 451 -> {
                    val error = bodyString?.let { jsonString ->
                        runCatching { Json.parseToJsonElement(jsonString) }.getOrNull() as? JsonObject
                    }
                    val learnMoreLink = error?.get("learnMoreLink")?.jsonPrimitive?.content
                    val reason = error?.get("forbiddenReasonText")?.jsonPrimitive?.content
                    val message = error?.get("message")?.jsonPrimitive?.content
                    throw CWMLobbyError.CodeWithMeUnavailable(message, reason, learnMoreLink)
                }

                404 -> throw CWMLobbyError.SessionNotFound(sessionId)

                500 -> throw CWMLobbyError.CWMInternalServerError(bodyString ?: "<Unknown error>")

                else -> throw CWMLobbyError.CWMError(
                    "Non-successful response: ${response.code} ${bodyString ?: ""}"
                )
            }
        }
    }

    /**
     * Returns the active account when its trimmed URL equals baseUrl. With no active account, it
     * prompts the user to join and waits. With a different account, it offers to log out.
     */
    private suspend fun getAccountForTbe(baseUrl: String): ToolboxEnterpriseAccount? {
        val activeAccount = accountManager.enterprise.activeAccount.value
        if (activeAccount == null) {
            Logger.info("Joining to the TBE instance $baseUrl")
            return joinTbeAsync(baseUrl)
        }

        if (activeAccount.tbeServerUrl.trimEnd('/') == baseUrl) {
            return activeAccount
        }

        // Any result other than the primary action, including dismissal, stops the flow.
        if (snackbarManager.showSnackbar(
                SnackbarInfo(
                    header = snackbarManager.i18n.tr("Log out from the IDE Services organization"),
                    body = snackbarManager.i18n.tr("You need to log out of the current IDE Services organization before joining a new one"),
                    actionLabel = snackbarManager.i18n.tr("Confirm"),
                    dismissLabel = snackbarManager.i18n.tr("Cancel"),
                    id = "tbe logout"
                )
            ) != SnackbarResult.PrimaryAction) {
            Logger.info("User didn't agree to log out from TBE instance, will not continue")
            return null
        }

        // After logging out and prompting a join, this path returns null without waiting, so the
        // session is only fetched on a later prejoin call.
        accountManager.enterprise.logout(activeAccount.id)

        joinTbe(baseUrl)

        return null
    }

    /**
     * Returns true only when the user confirms; the server URL is then opened for a browser login.
     */
    private suspend fun joinTbe(baseUrl: String) =
        if (snackbarManager.showSnackbar(
                SnackbarInfo(
                    header = snackbarManager.i18n.tr("Join your organization"),
                    body = snackbarManager.i18n.tr("You must join the IDE Services organization before joining the Code With Me session"),
                    actionLabel = snackbarManager.i18n.tr("Confirm"),
                    dismissLabel = snackbarManager.i18n.tr("Cancel"),
                    id = "tbe login"
                )
            ) == SnackbarResult.PrimaryAction) {
            urlHandler.openUrl(baseUrl)
            true
        } else {
            Logger.info("User didn't agree to log in to the TBE instance")
            false
        }

    /**
     * Waits up to ten minutes for any non-null active account, whatever its server URL, and
     * returns null on timeout.
     */
    private suspend fun joinTbeAsync(baseUrl: String): ToolboxEnterpriseAccount? {
        if (!joinTbe(baseUrl)) {
            return null
        }

        // Wait for the login in the browser to produce an active account
        return withTimeoutOrNull(10.minutes.also { duration ->
            Logger.info("Going to wait for ${duration.toString()} until user logs in")
        }) { accountManager.enterprise.activeAccount.firstNotNull() }
    }
}
