package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.feed.PluginId
import okio.Path

interface IntelliJPluginVerifier {
    /**
     * Verify the checksum of the zipped plugin
     * @return Success if the check passed, Failure if it failed, Skipped if no check was done
     */
    fun verifyZippedPlugin(file: Path, pluginId: PluginId): Result

    /**
     * Sealed, so the `when` in the downloader stays exhaustive without an else branch.
     */
    sealed interface Result{
        data object Success : Result
        data object Failure : Result
        data object Skipped : Result
    }
}
