/*
 * Runs ssh-keygen and ssh-add as child processes on the IO dispatcher, with stdin read from the
 * null device, and collects each process's exit code, stdout and stderr. isInAgent compares a key
 * file's fingerprint with the agent's listing. addToAgent merges the context's variables into the
 * environment and notifies the askpass listeners once ssh-add has started.
 */
package com.jetbrains.toolbox.openssh

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * The agent reached through the ssh-add and ssh-keygen clients, with the variables of [environment]
 * (the agent socket, the askpass helper). A key counts as in the agent when its fingerprint is
 * among the agent's.
 */
class SshAddAgentInterface(
    private val environment: Map<String, String>,
    private val onAskPassCallbacks: List<OnAskpassRequestSshAddListener>,
    private val scope: CoroutineScope,
) : SshAgentInterface {

    private class Result(val exitCode: Int, val stdout: String, val stderr: String)

    private suspend fun run(environment: Map<String, String>, vararg command: String, onStart: suspend () -> Unit = {}): Result =
        withContext(Dispatchers.IO) {
            // Uses /dev/null where it exists and otherwise the Windows NUL device.
            val process = ProcessBuilder(*command)
                .redirectInput(ProcessBuilder.Redirect.from(File("/dev/null").takeIf { it.exists() } ?: File("NUL")))
                .also { it.environment().putAll(environment) }
                .start()
            try {
                // Runs after the start and before the output is read; any throw here or below
                // destroys the child.
                onStart()
                // Both pipes are drained in parallel, so a child blocked on a full stderr pipe
                // cannot stall waitFor.
                val stdout = scope.async(Dispatchers.IO) { process.inputStream.bufferedReader().readText() }
                val stderr = scope.async(Dispatchers.IO) { process.errorStream.bufferedReader().readText() }
                val exitCode = process.waitFor()
                Result(exitCode, stdout.await(), stderr.await())
            } catch (e: Throwable) {
                process.destroy()
                throw e
            }
        }

    override suspend fun isInAgent(path: Path): Boolean {
        val fingerprint = try {
            // ssh-keygen -l prints bits, fingerprint, comment and type, so "256 SHA256:abc
            // user@host (ED25519)" gives the fingerprint "SHA256:abc" at index 1.
            run(environment, "ssh-keygen", "-l", "-f", path.toString())
        } catch (e: Exception) {
            Logger.warn(e, "Cannot read the fingerprint of '$path'")
            return false
        }.takeIf { it.exitCode == 0 }?.stdout?.split(" ")?.getOrNull(1) ?: return false
        val agentKeys = try {
            // A nonzero exit, as when the agent holds no keys or cannot be reached, counts as not
            // in the agent.
            run(environment, "ssh-add", "-l")
        } catch (e: Exception) {
            Logger.warn(e, "Cannot list the keys of the agent")
            return false
        }
        // The lines of ssh-add -l have the same layout, so field 1 is compared.
        return agentKeys.exitCode == 0 && agentKeys.stdout.lineSequence().any { it.split(" ").getOrNull(1) == fingerprint }
    }

    override suspend fun addToAgent(context: SshAddContext, path: Path): SshAddResult {
        val result = try {
            // ssh-add asks the askpass helper for the passphrase of an encrypted key
            run(environment + context.environment, "ssh-add", path.toString()) {
                // Listeners run one after another while ssh-add is already running.
                onAskPassCallbacks.forEach { it.onAskpassRequest(context) }
            }
        } catch (e: Exception) {
            // -1 marks a failure that happened before any exit status was available.
            return SshAddResult.Failure(-1, e.message ?: e.toString())
        }
        return if (result.exitCode == 0) SshAddResult.Success else SshAddResult.Failure(result.exitCode, result.stderr.trim())
    }
}
