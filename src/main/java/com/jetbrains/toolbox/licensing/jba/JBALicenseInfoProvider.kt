/*
 * Keeps the licence list up to date by downloading licences whenever the application refresh
 * status turns to Refreshing and an account is active. Refreshes caused by a user request or a
 * login ignore the cooldown. Other refreshes are skipped until refreshAfter has passed. A mutex
 * lets only one download run at a time, and each successful download moves the cooldown forward
 * and emits the mapped licences.
 */
package com.jetbrains.toolbox.licensing.jba

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.licensing.LicenseInfoProviderComponentImpl
import com.jetbrains.toolbox.licensing.LicenseSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlin.time.Duration.Companion.minutes

/**
 * Minimal time between two licence downloads that no user request or login asked for.
 */
internal val COOLDOWN_DURATION = 15.minutes

class JBALicenseInfoProvider(
    private val jbaLicenseInfoDownloader: JBALicenseInfoDownloader,
    private val accountProvider: JetBrainsAccountProvider,
    private val applicationRefresher: ApplicationsRefresher,
    private val clock: Clock,
    coroutineScope: CoroutineScope
) : LicenseInfoProviderComponentImpl(LicenseSource("jba")) {

    private val mutex = Mutex()

    /**
     * Earliest instant at which a refresh with another reason may download again; DISTANT_PAST
     * lets the first refresh through, and a download at 10:00 sets it to 10:15.
     */
    private var refreshAfter = Instant.DISTANT_PAST

    init {
        coroutineScope.launch {
            // collectLatest cancels handling of an older Refreshing status, including a running
            // download, when a newer one arrives.
            applicationRefresher.status.filterIsInstance<ApplicationsRefreshStatus.Refreshing>().collectLatest {
                if (accountProvider.activeAccount.value == null) return@collectLatest
                // Explicit user requests and fresh logins bypass the cooldown
                if (it.reason != ModelUpdateReason.USER_REQUEST
                    && it.reason != ModelUpdateReason.LOGGED_IN
                    && clock.now() < refreshAfter
                ) {
                    return@collectLatest
                }
                mutex.withLock {
                    // A null response leaves refreshAfter unchanged, so the next refresh tries
                    // again without waiting.
                    val licensesResponse = jbaLicenseInfoDownloader.download() ?: return@collectLatest
                    refreshAfter = clock.now().plus(COOLDOWN_DURATION)
                    _licenseInfo.emit(licensesResponse.assets.map { it.toLicenseInfo() })
                }
            }
        }
    }
}
