package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import java.io.IOException

/**
 * Asks the server for its supported app versions; any answer of the server counts as reachable,
 * a network failure does not.
 */
class EnterpriseServerReachabilityCheckerImpl(private val downloadManager: DownloadManager) : EnterpriseServerReachabilityChecker {
    override suspend fun checkReachable(serverUrl: String) {
        val (result, _) = downloadManager.createSession().getAsync("${serverUrl.trimEnd('/')}/api/toolbox/version", 1_000_000L)
        if (result is DownloadResult.NotConnected) throw IOException(result.error)
    }
}
