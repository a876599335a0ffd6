/*
 * Builds the environment for child processes by editing a ProcessBuilder's map in place. On
 * Windows it replaces the inherited variables with the current user's environment, and on Linux it
 * undoes variables saved under a prefix. On every OS it then adds the build number, an agent flag
 * when that is set, and finally the caller's extra variables, which therefore win over everything
 * set before them.
 */
package com.jetbrains.toolbox.interop.processes

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.Win32Integration
import java.util.concurrent.CancellationException
import org.tinylog.kotlin.Logger

object ProcessRunnerEnvironment {

    private const val prefix = "JETBRAINS_TOOLBOX_"

    private fun unsetCustomizedEnvironmentVariables(environment: MutableMap<String, String>) {
        // Keys are copied first because the loop removes and adds entries in the same map it walks
        // over.
        val environmentKeysToProcess = ArrayList(environment.keys)
        for (envVarName in environmentKeysToProcess) {
            if (!envVarName.startsWith(prefix)) {
                continue
            }
            val envVarValue = environment[envVarName] ?: ""
            environment.remove(envVarName)
            // For example, JETBRAINS_TOOLBOX_PATH is removed and its value is written back to
            // PATH. If it holds the magic value, PATH is removed instead.
            val originalEnvVarName = envVarName.removePrefix(prefix)
            if (envVarValue == UNSET_ENV_VAR_MAGIC_VALUE) {
                Logger.info("Unsetting environment variable $originalEnvVarName")
                environment.remove(originalEnvVarName)
            } else {
                Logger.info("Restoring environment variable $originalEnvVarName to its original value")
                environment[originalEnvVarName] = envVarValue
            }
        }
    }

    fun prepareUserEnvironment(
        builder: ProcessBuilder,
        os: OS.Type,
        additionalEnvironment: Map<String, String>
    ): Map<String, String> {
        val environment = builder.environment()
        if (os == OS.Type.Windows) {
            // cancellation is propagated, any other failure is only logged
            val result = try {
                Result.success(Win32Integration.currentUserEnvironment)
            } catch (c: CancellationException) {
                throw c
            } catch (t: Throwable) {
                Result.failure(t)
            }
            result
                .onSuccess {
                    // Drops the keys the user environment lacks, then overwrites the rest, so the
                    // map ends up equal to it: inherited {A, B} with user {B, C} becomes {B, C},
                    // holding the user's value of B.
                    environment.keys.removeAll(environment.keys - it.keys)
                    environment.putAll(it)
                }.onFailure {
                    Logger.error(it, "Win32Integration::getCurrentUserEnvironment: ${it.message}")
                }
        } else if (os == OS.Type.Linux) {
            unsetCustomizedEnvironmentVariables(environment)
        }
        environment["TOOLBOX_VERSION"] = Build.buildNumber.toString()
        if (Build.agent) {
            environment[JETBRAINS_TOOLBOX_AGENT] = "true"
        }
        environment.putAll(additionalEnvironment)
        return environment
    }

    private const val JETBRAINS_TOOLBOX_AGENT = "JETBRAINS_TOOLBOX_AGENT"

    // A magic value, used to indicate that the environment variable should be unset.
    private const val UNSET_ENV_VAR_MAGIC_VALUE = "toolboxvarunset0a732ef1e2b11070e7ee9dfcb89ee6e34"

}
