/*
 * Packs a feed and a UI language into one pair, leaving both unchanged.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.RemoteFeed
import com.jetbrains.toolbox.i18n.UILanguage

internal class FeedLanguagePairer {
  suspend fun pair(feed: RemoteFeed, language: UILanguage): Pair<RemoteFeed, UILanguage> = feed to language
}
