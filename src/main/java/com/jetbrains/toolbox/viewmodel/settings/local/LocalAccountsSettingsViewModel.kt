/*
 * Combines the active JetBrains account, the sign-in progress, a local troubleshooting flag and
 * the enterprise accounts and config into one Accounts state. Sign-in opens a URL from the account
 * provider in the browser, either the usual one or the manual one while troubleshooting. A watcher
 * started in init clears troubleshooting and emits loggedInAutomatically whenever a new account
 * appears. Sign-out and leaving the organization run in the given scope and are not awaited.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.jba.JetBrainsAccountConfig
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * The Accounts tab: the account signed in, sign-in in the browser (or by hand while
 * troubleshooting), sign-out, and the organization the app belongs to.
 */
internal class LocalAccountsSettingsViewModel(
    private val jetBrainsAccountProvider: JetBrainsAccountProvider,
    jetBrainsAccountConfig: JetBrainsAccountConfig,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val urlHandler: UrlHandler,
    private val statisticsManager: StatisticsManager,
    private val coroutineScope: CoroutineScope,
) : SettingsViewModel.Accounts {

    /**
     * True from startTroubleshooting until it is ended or cancelled, or until a sign-in completes.
     */
    private val troubleshooting = MutableStateFlow(false)

    override val state: StateFlow<SettingsViewState.Accounts> = combineStates(
        jetBrainsAccountProvider.activeAccount,
        jetBrainsAccountProvider.authState,
        troubleshooting,
        enterpriseAccountProvider.accounts,
        enterpriseConfigManager.config,
    ) { account, authState, troubleshooting, enterpriseAccounts, enterpriseConfig ->
        val jetBrainsAccount = when {
            account != null -> SettingsViewState.JetBrainsAccount.LoggedIn(
                id = account.id,
                fullName = account.fullName,
                email = account.email,
                allEmails = (listOf(account.email) + account.linkedEmails).distinct().joinToString(", "),
            )
            // Checked before authState, so the manual flow still shows while a sign-in is in
            // progress.
            troubleshooting -> SettingsViewState.JetBrainsAccount.Troubleshooting
            // Any non-null authState means a sign-in has started and is not yet finished.
            authState != null -> SettingsViewState.JetBrainsAccount.LoggingIn
            else -> SettingsViewState.JetBrainsAccount.LoggedOut
        }
        // With no enterprise config there is no organization section at all.
        val enterprise = enterpriseConfig?.let { config ->
            SettingsViewState.Enterprise(
                account = enterpriseAccounts.firstOrNull()?.let {
                    // Only the first enterprise account is shown.
                    SettingsViewState.Enterprise.Account(it.id, it.fullName, it.email)
                },
                companyLogoUrl = config.machineConfig.companyLogoUrl?.takeIf { it.isNotBlank() },
                companyName = config.machineConfig.companyName,
                tbeServerUrl = config.machineConfig.tbeServerUrl,
                // An admin-level organization is managed by the machine's administrator.
                showLeaveButton = !config.isAdminLevel,
            )
        }
        // The account state and the organization state are independent, so both can be present at
        // once.
        SettingsViewState.Accounts(jetBrainsAccount, enterprise)
    }

    /**
     * tryEmit never suspends. The one-slot buffer lets it succeed while a collector is still busy
     * with the previous event. With no collector the event is dropped, because there is no replay.
     */
    private val mutableLoggedInAutomatically = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    override val loggedInAutomatically: SharedFlow<Unit> = mutableLoggedInAutomatically.asSharedFlow()

    /**
     * The sign-up URL follows the account config's current URLs.
     */
    override val jbaSignUpUrl: StateFlow<String> = jetBrainsAccountConfig.urls.mapState { it.signupUrl }

    init {
        // A sign-in that completes (in the browser, or by a running IDE's token) ends troubleshooting.
        jetBrainsAccountProvider.activeAccount.drop(1).filterNotNull().onEach {
            troubleshooting.value = false
            mutableLoggedInAutomatically.tryEmit(Unit)
        }.launchIn(coroutineScope)
    }

    override fun onCreateAccountClicked() {
        // Opens whatever sign-up URL is current at the moment of the click.
        urlHandler.openUrl(jbaSignUpUrl.value)
    }

    override fun leaveEnterprise() {
        // Launched and not awaited; the state updates once the config manager's config changes.
        coroutineScope.launch { enterpriseConfigManager.leaveOrganization() }
    }

    override fun login() {
        statisticsManager.logger.log(Fus.Counters.UI.jetBrainsAccount, FusEnums.UIAction.LOGIN, FusEnums.UIGenerator.MOUSE)
        // The manual flag follows troubleshooting, so a sign-in started in that mode stays manual.
        urlHandler.openUrl(jetBrainsAccountProvider.initiateLogin(manual = troubleshooting.value))
    }

    override fun logout() {
        statisticsManager.logger.log(Fus.Counters.UI.jetBrainsAccount, FusEnums.UIAction.LOGOUT, FusEnums.UIGenerator.MOUSE)
        // The logout is logged before this check, so it is counted even when no account is signed
        // in.
        val account = jetBrainsAccountProvider.activeAccount.value ?: return
        coroutineScope.launch { jetBrainsAccountProvider.logout(account.id) }
    }

    override fun cancelLogin() {
        // Clears troubleshooting before cancelling, so the state falls back to LoggingIn or
        // LoggedOut.
        troubleshooting.value = false
        jetBrainsAccountProvider.cancelLogin()
    }

    /**
     * Troubleshooting signs in through the manual redirect page, for when the browser cannot hand
     * the sign-in back to the app.
     */
    override fun startTroubleshooting() {
        statisticsManager.logger.log(Fus.Counters.UI.jetBrainsAccount, FusEnums.UIAction.TROUBLESHOOT, FusEnums.UIGenerator.MOUSE)
        troubleshooting.value = true
        // Always asks for a manual sign-in, whatever the flag held before this call.
        urlHandler.openUrl(jetBrainsAccountProvider.initiateLogin(manual = true))
    }

    override fun endTroubleshooting() {
        troubleshooting.value = false
    }
}
