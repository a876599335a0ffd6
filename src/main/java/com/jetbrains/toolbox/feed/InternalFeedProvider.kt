/*
 * Builds the signed internal feed locations, only for an active internal account, picking the
 * staging host when the internal useStaging setting is on.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.useStaging

class InternalFeedProvider(
  private val accountManager: AccountManager,
  private val settingsManager: SettingsManager
) {
  fun getInternalFeedLocations(): List<FeedLocation> {
    val account = accountManager.jba.activeAccount.value
    // A missing account or a null isInternal flag both give an empty list, because the check
    // compares against true.
    if (account?.isInternal != true) return emptyList()
    val useStaging = settingsManager.settings.value.internal.useStaging
    val feedMoniker = if (useStaging) "staging.updates.example" else "feed.updates.example"
    val secureFeedUrl = FeedLocation("https://secure.$feedMoniker/feeds/v1/secure-feed.feed.xz.signed")
    val secureArmFeedUrl = FeedLocation("https://secure.$feedMoniker/feeds/v1/nightly-arm.feed.xz.signed")
    return buildList {
      add(secureFeedUrl)
      // The ARM nightly feed follows the main feed, only when OS.isMacArm holds.
      if (OS.isMacArm) add(secureArmFeedUrl)
    }
  }
}
