/*
 * Runs two periodic loops in the given scope. One calls each forced-settings checker in list
 * order, and the other refreshes settings. Both restart whenever the active account or the
 * intervals change.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.enterprise.EnterpriseSettingsControlIntervalsProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger
import kotlin.time.Duration

/**
 * While an organisation's account is signed in, re-reads its settings and re-applies its forced
 * settings at the intervals its settings give.
 */
class EnterpriseSettingsController(
    accountManager: AccountManager,
    enterpriseSettingsControlIntervalsProvider: EnterpriseSettingsControlIntervalsProvider,
    private val forcedSettingsCheckers: List<EnterpriseForcedSettingsChecker>,
    private val settingsRefresher: EnterpriseSettingsRefresher,
    coroutineScope: CoroutineScope,
) {
    init {
        coroutineScope.launch {
            // The combined value is null while no account is active. collectLatest cancels the
            // running loops on each new value, so a sign-out stops them and new intervals restart
            // both with a fresh wait.
            combine(accountManager.enterprise.activeAccount, enterpriseSettingsControlIntervalsProvider.intervals) { account, intervals ->
                intervals.takeIf { account != null }
            }.collectLatest { intervals ->
                if (intervals == null) return@collectLatest
                // The inner scope keeps the collector suspended while both loops run, which lets
                // collectLatest cancel them together.
                kotlinx.coroutines.coroutineScope {
                    launch { repeatEvery(intervals.forcedSettingsCheckInterval) { forcedSettingsCheckers.forEach { it.ensureForcedSettingsAreApplied() } } }
                    launch { repeatEvery(intervals.settingsRefreshInterval) { settingsRefresher.refreshSettings() } }
                }
            }
        }
    }

    private suspend fun repeatEvery(interval: Duration, action: suspend () -> Unit) {
        while (true) {
            // The wait comes first, so nothing runs until one interval has passed. An exception
            // skips the rest of that round (including later checkers) and is logged. If the
            // coroutine was cancelled, ensureActive rethrows instead and the loop ends.
            delay(interval)
            try {
                action()
            } catch (e: Exception) {
                currentCoroutineContext().ensureActive()
                Logger.error(e, "Enterprise settings control failed")
            }
        }
    }
}
