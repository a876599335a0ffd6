/*
 * Decodes an application feed from a stream. A JsonFeedParser is configured with capabilities, an
 * OS filter, a package-type filter and link rewriting. The decoder wraps that parser together with
 * the signature manager. parse runs the decoder once, logs counts of the decoded feed's contents,
 * and returns the feed.
 */
@file:JvmName("ApplicationFeedJSONLoaderKt")

package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.common.platform.OS
import java.io.InputStream
import org.tinylog.kotlin.Logger

/**
 * JSON loader that handles signed feed validation and parsing
 */
class ApplicationFeedJSONLoader(signatures: SignatureManager, capabilities: Capabilities, linkUpdater: LinkUpdater) {
    private val feedParser = JsonFeedParser {
        this.capabilities = capabilities
        // acceptOS keeps only entries whose OS name matches the running platform.
        this.osFilter = ::acceptOS
        // Entries whose package type is Unknown are dropped from the parsed feed.
        feedFilter = { it.`package`.type != ApplicationPackageType.Unknown }
        // Location links and feed links both go through linkUpdater.updateIfNeeded before they are
        // stored.
        locationMapper = { linkUpdater.updateIfNeeded(it) }
        feedMapper = { linkUpdater.updateIfNeeded(it) }
    }
    private val decoder = RawFeedV1Decoder(signatures, feedParser)

    fun parse(urlToLog: String, data: InputStream, eTag: String? = null): FeedV1Json {
        val decoded = decoder.decode(data)

        val feed = decoded.result

        // eTag is only used in this log line; it does not affect parsing.
        Logger.debug("Parsed feed from $urlToLog: feed generation time: ${feed.feedGenerationTime}, eTag: $eTag, includes: ${feed.includedFeeds.size}, items: ${feed.feedItems.size}, services: ${feed.services.size}, plugins: ${feed.plugins.size}, patches: ${feed.patches.size}, enterprisePluginHashes for plugins: ${feed.enterprisePluginHashes.keys.joinToString(", ")}")

        return feed
    }
}

/**
 * On Linux, for example, only RemoteOs.Linux.serialName passes and a Windows name returns false.
 * If none of the three OS checks is true, every name is accepted.
 */
fun acceptOS(os: String): Boolean {
    if (OS.isWindows) {
        if (os != RemoteOs.Windows.serialName) return false
    }
    if (OS.isLinux) {
        if (os != RemoteOs.Linux.serialName) return false
    }
    if (OS.isMac) {
        if (os != RemoteOs.MacOs.serialName) return false
    }

    return true
}
