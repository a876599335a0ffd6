/*
 * Outcomes of a plugin download: a path with eTag, not modified, failed verification, or an error
 * message.
 */
package com.jetbrains.toolbox.intellij.plugins

import okio.Path

sealed class PluginDownloadResult {
    data class Success(val path: Path?, val eTag: String?): PluginDownloadResult()
    data object NotModified: PluginDownloadResult()
    data object VerificationError: PluginDownloadResult()
    data class Error(val message: String): PluginDownloadResult()
}
