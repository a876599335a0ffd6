/*
 * Subscribes once, at construction, to the account manager's auth events. Each event becomes a log
 * line, a user message, a window or snackbar action, or a statistics entry. Events arrive at a
 * single collector in the given scope, so they are handled one after another. The provider decides
 * whether statistics are kept, and the event subtype decides everything else.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Handles every [AuthEvent] of the account manager with logs, notifications and statistics.
 */
internal class AccountStatsAndNotifications(
    accountManager: AccountManager,
    statisticsManager: StatisticsManager,
    notifications: Notifications,
    snackbarManager: SnackbarManager,
    urlHandler: UrlHandler,
    i18n: I18n,
    windowManager: WindowManager,
    coroutineScope: CoroutineScope,
) {
    init {
        coroutineScope.launch {
            // collect keeps running until the scope is cancelled; because showWindow is a suspend
            // call, a slow handler delays the next event.
            accountManager.authEvent.collect { authEvent ->
                val fusAccount = when (authEvent.provider) {
                    is JetBrainsAccountProvider -> FusEnums.Account.JBA
                    is ToolboxEnterpriseAccountProvider -> FusEnums.Account.TBE
                    else -> null
                }
                when (authEvent) {
                    is AuthEvent.LoggedIn -> {
                        Logger.info("Successfully logged in to ${authEvent.provider.displayName} / ${authEvent.account.id}")
                        // The event's config picks what the user sees after login; NONE leaves the
                        // UI untouched.
                        when (authEvent.config.landingAction) {
                            AuthLandingAction.NONE -> {}
                            AuthLandingAction.SHOW_WINDOW -> windowManager.showWindow()
                            AuthLandingAction.SHOW_SNACKBAR -> snackbarManager.showSnackbar(
                                snackbarManager.inAppNotification(i18n.tr("Successfully logged in to {{account}}", "account" to authEvent.provider.displayName))
                            )
                        }

                        // Only JetBrains and Toolbox Enterprise providers map to a statistics
                        // account, so logins through any other provider are not counted.
                        fusAccount?.let {
                            // A manual login is recorded as the token method and any other as the
                            // URL method.
                            statisticsManager.logger.log(Fus.Counters.Account.login, it,
                                if (authEvent.config.manual) FusEnums.LoginMethod.TOKEN else FusEnums.LoginMethod.URL)
                        }
                    }

                    is AuthEvent.LoggedOut -> {
                        Logger.info("Logged out from ${authEvent.provider.displayName} / ${authEvent.account.id}")
                        notifications.showInfoMessage(i18n.tr("Successfully logged out from {{account}}", "account" to authEvent.provider.displayName))
                    }

                    is AuthEvent.Rejected -> {
                        notifications.showErrorMessage(i18n.tr("The authorization request was rejected, see logs for more details"))
                    }

                    is AuthEvent.MalformedToken -> {
                        notifications.showErrorMessage(i18n.tr("Malformed IDE authorization token"))
                    }

                    is AuthEvent.ExtraAccountsRemoved -> {
                        // The snackbar's result decides the follow-up: only the secondary action
                        // opens the help page. Its link goes through i18n.tr, so a translation can
                        // replace it.
                        val res = snackbarManager.showSnackbar(snackbarManager.accountsRemoved(authEvent.activeAccount.email))
                        if (res == SnackbarResult.SecondaryAction) {
                            urlHandler.openUrl(i18n.tr("https://sales.jetbrains.com/hc/en-gb/articles/7654171906706"))
                        }
                    }
                }
            }
        }
    }
}
