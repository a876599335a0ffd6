/*
 * Builds the list of feed locations to download. Query parameters carry the user, the build, the
 * machine and an optional mode. Each relative feed path is resolved either against a staging host
 * or against a production host passed through the link updater. A preview feed is appended when an
 * account is active and either its skip period has ended or the user requested the update. The
 * class also picks the bundled feed resource for the current OS.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.common.platform.OS as PlatformOS
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.settings.useStaging
import com.jetbrains.toolbox.util.isAutomatedTest
import kotlinx.datetime.Clock

class FeedLocationProvider(
    private val userId: String,
    private val machineId: String,
    private val accountManager: AccountManager,
    private val settingsManager: SettingsManager,
    private val storageManager: StorageManager,
    private val linkUpdater: LinkUpdater
) {
    fun feeds(reason: ModelUpdateReason): List<FeedLocation> {
        // Automated tests take precedence; otherwise the mode is internal when the internal
        // setting is enabled or the active account is internal, and null leaves the mode parameter
        // out.
        val mode = when {
            isAutomatedTest() -> "automated"
            !settingsManager.settings.value.internal.enabled && accountManager.jba.activeAccount.value?.isInternal == true -> "internal"
            settingsManager.settings.value.internal.enabled -> "internal"
            else -> null
        }

        val params = listOfNotNull(
            "uuid=$userId",
            "build=Toolbox-${Build.buildNumber}",
            "mid=${machineId}",
            mode?.let { "mode=$it" }
        ).joinToString("&")

        // Only the public feed carries the query, and the ARM feed is included only when
        // OS.isMacArm, which gives three paths there and two elsewhere.
        val relativeUrls: List<String> = listOfNotNull(
            "/public-feed.feed.xz.signed?$params",
            "/public-feed-arm.feed.xz.signed".takeIf { OS.isMacArm },
            "/thirdparty-feed.feed.xz.signed"
        )

        return relativeUrls.map {
            val useStaging = settingsManager.settings.value.internal.useStaging
            if (useStaging) {
                FeedLocation("https://staging.feeds.example/feeds/v1$it")
            } else linkUpdater.updateIfNeeded(FeedLocation("https://download.feeds.example/feeds/v1$it"))
        } + previewFeed(reason)
    }

    private fun previewFeed(reason: ModelUpdateReason): List<FeedLocation> {
        val shouldShowPreviewFeed = accountManager.jba.activeAccount.value != null && (isSkipPeriodOver() || reason == ModelUpdateReason.USER_REQUEST)
        return if (shouldShowPreviewFeed) {
            val useStaging = settingsManager.settings.value.internal.useStaging
            val url = if (useStaging) {
                "https://preview-staging.feeds.example/feeds/v1/preview-feed.feed.xz.signed"
            } else
                "https://preview.feeds.example/feeds/v1/preview-feed.feed.xz.signed"
            listOf(FeedLocation(url = url, shouldSkipUpdateWhenUnauthorized = true))
        } else {
            listOf()
        }
    }

    /**
     * The skip period is over once the stored epoch-millisecond deadline is strictly before the
     * current time.
     */
    private fun isSkipPeriodOver() = storageManager.storage.value.skipUpdatePreviewFeedUntil < Clock.System.now().toEpochMilliseconds()

    /**
     * The when has no else branch, so it must cover every OS type; a new type would stop this from
     * compiling.
     */
    fun feedFromResources(): String {
        return when (PlatformOS.type) {
            PlatformOS.Type.Windows -> "/bundled-windows.feed"
            PlatformOS.Type.Mac -> "/bundled-mac.feed"
            PlatformOS.Type.Linux -> "/bundled-linux.feed"
        }
    }
}
