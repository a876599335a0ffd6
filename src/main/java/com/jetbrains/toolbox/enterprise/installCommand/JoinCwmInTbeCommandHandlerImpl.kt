/*
 * Handles a command to join a Code With Me session through an IDE Services server. It first
 * settles on an enterprise account, then gets an authorization header for it, then passes the
 * server URL, the header and the session id to the join service. An active account is used only if
 * its server URL is a prefix of the command's machine config URL. With no active account, it asks
 * the UI for an enterprise config prompt and waits for a login. Each handled failure logs a
 * warning and returns early.
 */
package com.jetbrains.toolbox.enterprise.installCommand

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.LoginRequiredException
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.installCommands.InstallCommand
import com.jetbrains.toolbox.installCommands.JoinCwmInTbeCommandHandler
import com.jetbrains.toolbox.jbclient.CodeWithMeJoinService
import com.jetbrains.toolbox.network.DownloadManager
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger
import kotlin.time.Duration.Companion.minutes

class JoinCwmInTbeCommandHandlerImpl(
    private val accountManager: AccountManager,
    private val uiGlobalState: UIGlobalState,
    private val joinService: CodeWithMeJoinService,
    private val downloadManager: DownloadManager
) : JoinCwmInTbeCommandHandler {

    override suspend fun handle(installCommand: InstallCommand.JoinCwmInTbe) {
        val activeAccount = accountManager.enterprise.activeAccount.value
        val machineConfigUrlString = installCommand.machineConfigUrl.toString()

        val account = if (activeAccount != null) {
            // This is a plain, case-sensitive string-prefix check; the URLs are not otherwise
            // normalized.
            if (machineConfigUrlString.startsWith(activeAccount.tbeServerUrl)) {
                Logger.info("The user is already logged into JetBrains IDE Services")
                activeAccount
            } else {
                Logger.warn("Install command failed: The user is logged to another JetBrains IDE Services instance")
                return
            }
        } else {
            uiGlobalState.updateState {
                // The prompt state is set only from the Normal state, so an existing modal is not
                // replaced. The wait below still runs in that case.
                if (it is UIModalState.Normal) return@updateState UIModalState.CandidateEnterpriseConfig(
                    machineConfigUrlString,
                    true
                )

                return@updateState it
            }

            // Wait for the user to log in to the enterprise account
            withTimeoutOrNull(10.minutes) {
                accountManager.enterprise.activeAccount.firstNotNull()
            } ?: run {
                Logger.warn("Install command failed: Failed to join JetBrains IDE Services")
                return
            }
        }

        val session = downloadManager.createSession()
        val authorization = try {
            // The token request runs within the download session's coroutine context.
            withContext(session) {
                accountManager.enterprise.getAuth(account.id).header
            }
        } catch (e: LoginRequiredException) {
            Logger.warn("Install command failed: Failed to fetch token from JetBrains IDE Services")
            return
        }

        // trimEnd strips every trailing slash, so a server URL ending in "x//" is passed as "x".
        joinService.joinCwme(
            account.tbeServerUrl.trimEnd('/'),
            authorization,
            installCommand.sessionId
        )
    }

    companion object
}
