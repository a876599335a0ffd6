/*
 * Turns an SSH target into a ParsingResult: either a bare `[user@]host[:port]` or a full
 * `ssh`/`ssh.exe` command line. parse picks the path by prefix. The command path tokenizes the
 * string, pairs flags with values, and sends the lone non-option token to the same matcher the
 * bare path uses. Errors are thrown internally as ParsingException and converted to Failure at
 * both entry points.
 */
package com.jetbrains.toolbox.gateway.ssh.parser

import com.jetbrains.toolbox.gateway.ssh.SupportedSshOptions
import java.io.StreamTokenizer
import java.io.StringReader

object SshConnectionStringParser {
    /**
     * Parses an SSH connection string. A connection string is either:
     * (a) `[<user>@]<host>[:<port>]`
     * (b) `ssh [(-<flag> (<option> )?)?](<user>?@[<host>|(?:\[[a-fA-F0-9:]+])|(?:[a-fA-F0-9:]+)]([:<port>])?`
     */
    fun parse(str: String): ParsingResult {
        // The prefix must include the trailing space, so a bare "ssh" takes the user/host path and
        // parses as host "ssh".
        if (str.startsWith("ssh ") || str.startsWith("ssh.exe ")) {
            return parseSshCommand(str)
        } else {
            try {
                val (user, host, port) = parseUserHostPart(str)
                return ParsingResult.Success(user, host, port, emptyMap())
            } catch (e: ParsingException) {
                return ParsingResult.Failure(e.reason)
            }
        }
    }

    // The IPv6-like host alternatives are loose; the host is not validated any further here
    private val userAndHostRegexPattern = ("^(?:(?<user>[a-zA-Z0-9._-]+?)@)?(?<host>[a-zA-Z0-9._-]+|\\[[a-fA-F0-9:]+]|[a-fA-F0-9:]+)" +
            "(?::(?<port>\\d+))?$").toRegex()

    private data class UserHostPort(val user: String?, val host: String, val port: Int?)

    private class ParsingException(val reason: String) : Exception(reason)

    /**
     * Parses `[<user>@]<host>[:<port>]`, excluding SSH options like `-q`
     *
     * @return the user, host and port
     */
    private fun parseUserHostPart(str: String): UserHostPort {
        // Trimming lets "  host " match the anchored pattern and makes whitespace-only input count
        // as empty.
        val potentialUserHost = str.trim()
        if (potentialUserHost.isEmpty()) {
            // Empty input yields an empty host
            return UserHostPort(null, "", null)
        }

        val result =
            userAndHostRegexPattern.find(potentialUserHost, 0)
                ?: throw ParsingException("Malformed [<user>@]<host>[:<port>] part")

        val user = result.groups["user"]?.value
        val rawHost = result.groups["host"]?.value
                ?: throw ParsingException("No port specified")
        // "[::1]:22" yields host "::1" once the brackets are dropped, and port 22.
        val host = if (rawHost.startsWith("[") && rawHost.endsWith("]")) rawHost.substring(1, rawHost.length-1) else rawHost
        val portString = result.groups["port"]?.value
        val port = if (portString != null) {
            // Digits that overflow Int, such as "99999999999", make toIntOrNull return null and so
            // throw.
            portString.toIntOrNull()
                    ?: throw ParsingException("Port should be a number")
        } else null
        return UserHostPort(user, host, port)
    }

    private fun parseSshCommand(
        str: String,
    ): ParsingResult {
        // Inside quotes StreamTokenizer reads a backslash as an escape, so doubling each one keeps
        // a single literal backslash in quoted tokens.
        val command = (if (str.startsWith("ssh ")) str.removePrefix("ssh ") else str.removePrefix("ssh.exe ")).replace("\\", "\\\\")
        val tokens = tokenize(command)
        return try {
            val (options, userHostPort) = parseOptionsAndUserHost(tokens)
            ParsingResult.Success(userHostPort.user, userHostPort.host, userHostPort.port, options)
        } catch (e: ParsingException) {
            ParsingResult.Failure(e.reason)
        }
    }

    /**
     * Tokenizes an SSH command with args, respecting single and double quotes.
     */
    private fun tokenize(str: String): List<String> {
        // resetSyntax clears the defaults. Then 32..255 become word characters and 0..32
        // whitespace, with the later call winning for space. Quote characters delimit tokens whose
        // sval is the unquoted text, and '#' drops the rest of the line.
        val tok = StreamTokenizer(StringReader(str))
        tok.resetSyntax()
        tok.wordChars('\u0020'.code, 255)
        tok.whitespaceChars(0, 32)
        tok.quoteChar('"'.code)
        tok.quoteChar('\''.code)
        tok.commentChar('#'.code)
        val arguments = mutableListOf<String>()
        while (tok.nextToken() != StreamTokenizer.TT_EOF) {
            arguments += tok.sval
        }
        return arguments
    }

    /**
     * Parses the SSH parts of a command and the `<user>@<host>:<port>` part
     *
     * @return pair of options and the user, host and port
     */
    private fun parseOptionsAndUserHost(tokens: List<String>): Pair<Map<String, String>, UserHostPort> {
        // Scans left to right with at most one pending option. A dash token starts an option and
        // flushes any pending one with an empty value. The next non-dash token becomes that
        // option's value, and a non-dash token with nothing pending is the target.
        val mutableTokens = tokens.toMutableList()
        // An option directly followed by another option, like `-C -p`, is stored without a value
        var currentOption: String? = null
        val parsedOptions = LinkedHashMap<String, String>()

        var userHostPort: UserHostPort? = null

        while (mutableTokens.isNotEmpty()) {
            val next = mutableTokens.first()
            if (next.startsWith("-")) {
                if (currentOption != null) {
                    parsedOptions[currentOption] = ""
                }
                currentOption = next
            } else if (currentOption != null) {
                // Example: ["-p", "2222", "bob@h"] stores -p as "2222" if -p is in
                // SupportedSshOptions, then parses "bob@h" as the target; an unsupported option
                // fails only once it gets a value.
                if (SupportedSshOptions.options.contains(currentOption)) {
                    parsedOptions[currentOption] = next
                } else {
                    throw ParsingException(
                        "Illegal option $currentOption.\n" +
                                "For more detailed SSH configuration, use an ssh_config file.\n" +
                                "Supported options: ${SupportedSshOptions.options.joinToString(", ")}"
                    )
                }
                currentOption = null
            } else {
                if (userHostPort != null) {
                    throw ParsingException("Malformed input: expected flag and found value: $next")
                }
                userHostPort = parseUserHostPart(next)
            }
            mutableTokens.removeFirst()
        }
        // A trailing flag, as in "ssh host -v", is stored with an empty value.
        if (currentOption != null) {
            parsedOptions[currentOption] = ""
        }
        if (userHostPort == null) {
            throw ParsingException("[<user>@]<host>[:<port>] not specified")
        }
        return Pair(parsedOptions, userHostPort)
    }
}
