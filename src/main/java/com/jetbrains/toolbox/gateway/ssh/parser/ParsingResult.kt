/*
 * Outcome of connection-string parsing: parsed user, host, port and options, or a failure reason.
 */
package com.jetbrains.toolbox.gateway.ssh.parser

sealed interface ParsingResult {
    data class Success(val user: String?, val host: String, val port: Int?, val options: Map<String, String>) : ParsingResult
    data class Failure(val reason: String) : ParsingResult
}
