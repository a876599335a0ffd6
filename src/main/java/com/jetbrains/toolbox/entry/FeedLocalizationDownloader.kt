/*
 * Downloads a feed's localization by passing the feed, the download manager and the account
 * manager to the i18n manager.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.RemoteFeed
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.i18n.I18nManagerImpl
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.network.DownloadManager

internal class FeedLocalizationDownloader(
  private val i18n: I18nManagerImpl,
  private val downloadManager: DownloadManager,
  private val accountManager: AccountManager
) {
  suspend fun download(value: Pair<RemoteFeed, UILanguage>) {
    // Only the feed from the pair is passed on.
    i18n.downloadFeedLocalization(value.first, downloadManager, accountManager)
  }
}
