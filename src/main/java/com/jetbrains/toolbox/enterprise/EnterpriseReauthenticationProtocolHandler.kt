/*
 * Handles the enterprise reauthenticate URI by checking the enterprise account. It opens the login
 * URL only when no active account exists or it has expired, and does nothing if no machine config
 * is loaded.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import org.tinylog.kotlin.Logger
import java.net.URI

internal class EnterpriseReauthenticationProtocolHandler(
    private val accountManager: AccountManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val urlHandler: UrlHandler
) : ProtocolHandler {
    /**
     * Matches on host and path only; the scheme and any query are not checked.
     */
    override fun canHandle(uri: URI): Boolean = uri.host == "toolbox" && uri.path == "/enterprise/reauthenticate"

    override suspend fun handle(uri: URI) {
        // With no enterprise config or machine config, the request is ignored silently.
        val machineConfig = enterpriseConfigManager.config.value?.machineConfig ?: return
        val enterpriseAccountProvider = accountManager.enterprise
        val activeAccount = enterpriseAccountProvider.activeAccount.value
        // A null account gives null here, which is not false, so a missing account also starts
        // login.
        if (activeAccount?.expired == false) {
            Logger.info("The current account is authenticated")
        } else {
            Logger.info("Initiating authentication process")
            urlHandler.openUrl(enterpriseAccountProvider.initiateLogin(machineConfig))
        }
    }
}
