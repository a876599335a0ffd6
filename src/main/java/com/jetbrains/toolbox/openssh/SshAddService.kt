/*
 * Adds SSH keys to an agent, skipping those it already holds. For each missing key,
 * before-listeners may cancel the add, otherwise the agent adds it, and after-listeners then see
 * the outcome, cancellation included.
 */
package com.jetbrains.toolbox.openssh

import okio.Path
import okio.Path.Companion.toPath

class SshAddService(
    private val sshAgentInterface: SshAgentInterface,
    private val beforeSshAddListeners: List<BeforeSshAddListener>,
    private val afterSshAddListeners: List<AfterSshAddListener>
) {

    // Returns the key paths that are neither in the agent nor could be added to it
    suspend fun addKeysToAgent(keyPaths: List<String>): List<String> = keyPaths.map { keyPath -> keyPath.toPath() to keyPath }
        .filterNot { (path, keyPath) ->
            val inAgent = sshAgentInterface.isInAgent(path)
            // A key already in the agent short-circuits here, so addKeyToAgent is not called and
            // the key is dropped from the result.
            inAgent || addKeyToAgent(keyPath, path)
        }
        .map { it.second }

    private suspend fun addKeyToAgent(
        keyPath: String,
        path: Path
    ): Boolean {
        var shouldAdd = true
        val context = AddKeyContext(keyPath) { shouldAdd = false }
        beforeSshAddListeners.forEach { listener ->
            listener.beforeSshAdd(context)
        }
        val result = when {
            shouldAdd -> {
                sshAgentInterface.addToAgent(
                    context,
                    path
                )
            }
            else -> SshAddResult.CancelledByUser
        }
        afterSshAddListeners.forEach { listener ->
            listener.afterSshAdd(context, result)
        }
        // Failure and cancellation both count as not added, so the path stays in the returned
        // list.
        return when(result) {
            SshAddResult.Success -> true
            is SshAddResult.Failure -> false
            SshAddResult.CancelledByUser -> false
        }
    }
}
