/*
 * Parses ssh config lines into lowercase keys mapped to every value in file order, exposing the
 * first IdentityAgent and all IdentityFile entries.
 */
package com.jetbrains.toolbox.openssh

import org.tinylog.kotlin.Logger

class SshConfigParser(sshConfig: List<String>) {

    companion object

    private val parsedConfig = sshConfig
        .mapNotNull { getKeyValue(it) }
        .groupBy { (key, _) -> key }
        .mapValues { entry ->
            entry.value.map { (_, value) ->
                value
            }
        }

    val identityAgent: String?
        get() = parsedConfig["identityagent"]?.firstOrNull()

    val identityFiles: List<String>
        get() = parsedConfig.getOrDefault("identityfile", emptyList())

    private fun getKeyValue(line: String): Pair<String, String>? {
        // Example: 'IdentityFile ~/.ssh/id' gives key 'identityfile' and value '~/.ssh/id'; a line
        // with no space, such as 'Key=Value', is skipped.
        val splitLine = line.split(" ", limit = 2)
        if (splitLine.size != 2) {
            Logger.debug("Skipping ssh config line '${line}' because it's invalid")
            return null
        }
        val (key, value) = splitLine
        return key.lowercase() to unquoteArgument(value)
    }

    private fun unquoteArgument(argument: String): String {
        // Strips surrounding double quotes from the config value
        return when (argument.length >= 2 && argument.startsWith("\"") && argument.endsWith("\"")) {
            true ->  argument.substring(1, argument.length - 1)
            false -> argument
        }
    }

}
