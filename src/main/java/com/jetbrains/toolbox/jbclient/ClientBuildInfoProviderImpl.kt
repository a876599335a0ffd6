/*
 * Looks up the client build that matches an IntelliJ counterpart's build number by downloading one
 * signed feed and turning its first item into a ToolBuild. The staging setting and the active
 * accounts decide which feed location is used, or whether any is used at all. The chosen location
 * passes through the LinkUpdater before the FeedDownloader fetches it.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.feed.defaultApplicationQuality
import com.jetbrains.toolbox.feed.FeedDownloader
import com.jetbrains.toolbox.feed.FeedLocation
import com.jetbrains.toolbox.feed.LinkUpdater
import com.jetbrains.toolbox.feed.maxApplicationMajorVersion
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.useStaging
import com.jetbrains.toolbox.tools.model.ToolBuild

class ClientBuildInfoProviderImpl(
    private val settingsManager: SettingsManager,
    private val feedDownloader: FeedDownloader,
    private val linkUpdater: LinkUpdater,
    private val accountManager: AccountManager
) : ClientBuildInfoProvider {
    override suspend fun getBuild(version: ToolCounterpart): ToolBuild? {
        // Other counterpart kinds get null here, before any settings or feed work.
        val version = version as? ToolCounterpart.IntelliJToolCounterpart ?: return null
        // The build number goes into the file name, so build "233.1" gives
        // "feeds/v1/jetbrains-client_233.1.feed.xz.signed".
        val path = "feeds/v1/jetbrains-client_${version.build}.feed.xz.signed"
        val useStaging = settingsManager.settings.value.internal.useStaging
        // No active JetBrains account counts the same as a non-internal one.
        val hasInternalJbAccount = accountManager.jba.activeAccount.value?.isInternal ?: false
        val hasTbeAccount = accountManager.enterprise.activeAccount.value != null
        // The staging feed is only offered to internal or enterprise accounts
        val feed = if (useStaging) {
            if (hasTbeAccount || hasInternalJbAccount) FeedLocation("https://feeds-preview.example/$path") else null
        } else {
            FeedLocation("https://download.jetbrains.com/toolbox/$path")
        }
        // When staging is on and neither account qualifies, listOfNotNull drops the null location,
        // so updateFeeds gets an empty list.
        val feeds = listOfNotNull(feed).map(linkUpdater::updateIfNeeded)
        val result = feedDownloader.updateFeeds(feeds, false)
        // Only the first item is used, and a result with no items makes the method return null.
        val item = result.feedItems.firstOrNull()
        return item?.let {
            ToolBuild.of(it, null, defaultApplicationQuality, maxApplicationMajorVersion)
        }
    }
}
