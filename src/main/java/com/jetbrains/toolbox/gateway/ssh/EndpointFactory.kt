/*
 * Parses a connection string with SshConnectionStringParser and turns a successful result into an
 * Endpoint, or wraps the parser's reason as a failure. Port, private key and config path are
 * merged from the target and the -p, -i and -F option values, and file paths are made absolute.
 * Option keys outside SupportedSshOptions.options are returned alongside the endpoint.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.gateway.ssh.model.Endpoint
import com.jetbrains.toolbox.gateway.ssh.parser.ParsingResult
import com.jetbrains.toolbox.gateway.ssh.parser.SshConnectionStringParser
import org.tinylog.kotlin.Logger
import java.nio.file.Paths

object EndpointFactory {
    /**
     * Parser failures are prefixed with "Parsing failure:" and never reach handleSuccess.
     */
    fun create(str: String): EndpointCreationResult {
        return when (val parsingResult = SshConnectionStringParser.parse(str)) {
            is ParsingResult.Failure -> EndpointCreationResult.Failure("Parsing failure: ${parsingResult.reason}")
            is ParsingResult.Success -> handleSuccess(str, parsingResult)
        }
    }

    private fun handleSuccess(originalString: String, result: ParsingResult.Success): EndpointCreationResult {
        // The target port wins over -p when both are given, so target port 2222 with -p 22 gives
        // 2222; with neither, or with a non-numeric -p and no target port, the port is 0.
        val port = run {
            val specifiedPort = result.port
            val portFromOptions = getPortOption(result.options)
            when {
                specifiedPort != null && portFromOptions != null -> {
                    Logger.warn("Port is specified both in -p option and connection target. Defaulting to the connection target")
                    specifiedPort
                }
                specifiedPort != null -> specifiedPort
                portFromOptions != null -> portFromOptions
                else -> 0
            }
        }
        val privateKeyPath = getPrivateKeyPath(result.options)
        // Holds at most one key path, since options is a map keyed by flag, and is null rather
        // than empty when -i is absent.
        val privateKeyPaths = if (privateKeyPath != null) mutableListOf(privateKeyPath) else null

        val connectionInfo = Endpoint(
            host = result.host,
            port = port,
            userName = result.user,
            privateKeyPaths = privateKeyPaths,
            sshConfigPath = getSshConfigPath(result.options),
            originalConnectionString = originalString)

        // Options that are not supported are reported back as ignored
        val ignoredOptions = result.options.keys.filter { !SupportedSshOptions.options.contains(it) }
        return EndpointCreationResult.Success(connectionInfo, ignoredOptions)
    }

    private fun getPrivateKeyPath(options: Map<String, String>): String? {
        return if (options.containsKey("-i")) {
            resolvePath(options.getValue("-i"))
        } else {
            null
        }
    }

    private fun getSshConfigPath(options: Map<String, String>): String? {
        return if (options.containsKey("-F")) {
            resolvePath(options.getValue("-F"))
        } else {
            null
        }
    }

    private fun getPortOption(options: Map<String, String>): Int? {
        if (options.containsKey("-p")) {
            val optionValue = options.getValue("-p")
            // A non-numeric value yields null, so handleSuccess falls back to the target port or
            // 0.
            val port = optionValue.toIntOrNull()
            if (port == null) {
                Logger.warn("Failed to convert -p value: \"$optionValue\" to number")
            }
            return port
        }
        return null
    }

    // Expands a leading "~" to the user's home; relative paths are resolved against ~/.ssh
    private fun resolvePath(rawPath: String): String {
        if (rawPath.startsWith("~")) {
            // escapeReplacement keeps any '$' or '\' in the home path literal; with home /home/u,
            // "~/keys/id" becomes "/home/u/keys/id".
            return Paths.get(Regex("^~").replaceFirst(rawPath, Regex.escapeReplacement(System.getProperty("user.home")))).toString()
        }
        val path = Paths.get(rawPath)
        return if (path.isAbsolute) {
            path.toString()
        } else {
            // For example, "id_rsa" resolves to <home>/.ssh/id_rsa.
            val home = Paths.get(System.getProperty("user.home"))
            val sshDir = home.resolve(".ssh")
            sshDir.resolve(path).toString()
        }
    }
}
