/*
 * Encodes and decodes the IPC messages exchanged with other processes as NUL-separated text
 * fields: the sender's PID first, then a type tag, then any further fields. Each subclass builds
 * its wire text in its message getter. parseMessage in the companion splits that text back into
 * the matching subclass. It throws IpcRequestParseException when the PID is missing or not
 * numeric, when the tag is missing or unknown, or when a healthcheck message has extra fields.
 * getResponse answers a HealthcheckRequest with a HealthcheckResponse that carries the responder's
 * PID.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.common.blurTokens

/**
 * Every field boundary is this NUL character, so any argument containing one comes back from
 * parsing as several arguments.
 */
private const val separator: Char = '\u0000'

private const val AGENT_PREFIX = "AGENT"

private const val HEALTHCHECK_RESPONSE = "PID"

internal sealed class IpcRequest {
    abstract val prefix: String
    abstract val pid: Long
    abstract val message: String

    val blurredMessage get() = blurTokens(message.split(separator).toTypedArray())

    /**
     * Wire form for pid 42, isAgent true and args [a, b] is 42␀SECONDARY_INSTANCE_CLI␀AGENT␀a␀b.
     */
    data class SecondaryCliRequest(val isAgent: Boolean, val args: List<String>, override val pid: Long) : IpcRequest() {
        override val prefix: String = "SECONDARY_INSTANCE_CLI"
        override val message: String
            get() {
                val argsSeparated = args.joinToString(separator = separator.toString())

                return buildString {
                    append(pid)
                    append(separator)
                    append(prefix)

                    if (isAgent) {
                        append(separator)
                        append(AGENT_PREFIX)
                    }

                    // Without this guard an empty args list would leave a trailing separator, and
                    // parsing would then yield one empty argument.
                    if (args.isNotEmpty()) {
                        append(separator)
                        append(argsSeparated)
                    }
                }
            }
    }

    data class HealthcheckRequest(override val pid: Long) : IpcRequest() {
        override val prefix: String = "HEALTHCHECK"
        override val message: String
            get() = buildString {
                append(pid)
                append(separator)
                append(prefix)
            }

        fun getResponse(myPid: Long): HealthcheckResponse = HealthcheckResponse(myPid)

    }

    /**
     * Its tag is "PID", the same as HEALTHCHECK_RESPONSE, so parseMessage maps the message back to
     * this class.
     */
    data class HealthcheckResponse(override val pid: Long) : IpcRequest() {
        override val prefix: String = myPrefix
        override val message: String
            get() = buildString {
                append(pid)
                append(separator)
                append(HEALTHCHECK_RESPONSE)
            }

        companion object {
            val myPrefix = "PID"
        }
    }

    companion object {
        /**
         * can throw [IpcRequestParseException]
         */
        fun parseMessage(fullMessage: String): IpcRequest {
            val splitMessage = fullMessage.split(separator)

            val blurredMessage = blurTokens(splitMessage.toTypedArray())
            // The first field must parse as a Long, so "abc␀HEALTHCHECK" or an empty message
            // throws here.
            val pid = splitMessage.getOrNull(0)?.toLongOrNull()
                ?: throw IpcRequestParseException("Missing or malformed PID in the request, blurredMessage=$blurredMessage")

            return when (splitMessage.getOrNull(1) ?: throw IpcRequestParseException("Missing or malformed IPC type in request, blurredMessage=$blurredMessage")) {
                "SECONDARY_INSTANCE_CLI" -> {
                    // An AGENT third field is a marker rather than an argument, so it is skipped
                    // and arguments start at index 3, otherwise at index 2.
                    val isAgent = splitMessage.getOrNull(2) == "AGENT"
                    SecondaryCliRequest(isAgent, if (isAgent) splitMessage.drop(3) else splitMessage.drop(2), pid)
                }

                "HEALTHCHECK" -> {
                    // at most 2 parts, as the received message can only be:
                    // PID<separator>HEALTHCHECK
                    if (splitMessage.size > 2) throw IpcRequestParseException("Malformed IPC request, blurredMessage=$blurredMessage")
                    HealthcheckRequest(pid)
                }

                "PID" -> {
                    // at most 2 parts, as the received message can only be:
                    // PID<separator>PID
                    if (splitMessage.size > 2) throw IpcRequestParseException("Malformed IPC request, blurredMessage=$blurredMessage")
                    HealthcheckResponse(pid)
                }

                else -> {
                    throw IpcRequestParseException("Unknown IpcRequest type: ${splitMessage[1]}, blurredMessage=$blurredMessage")
                }
            }
        }
    }
}
