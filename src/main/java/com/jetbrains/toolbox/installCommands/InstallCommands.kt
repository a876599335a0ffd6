/*
 * Decodes install commands from a Base64 string. decode turns the Base64 into bytes, and the
 * caller's jsonDecoder turns those bytes into a map. fromMap then checks the format version and
 * passes each command entry to the coder whose commandId equals the entry's "c" value. Any missing
 * or unknown part throws, so one bad entry rejects the whole set.
 */
package com.jetbrains.toolbox.installCommands

import java.util.Base64

/**
 * A wrapper for install commands
 */
data class InstallCommands(private val version: Int, val commands: List<InstallCommand>) {
    companion object {
        /**
         * Specify here set of command coders to decode commands from base64 string
         */
        private val commandCoders = listOf<InstallCommandCoder<out InstallCommand>>(
            InstallCommand.JoinTbe.coder,
            InstallCommand.JoinCwmInTbe.coder,
            InstallCommand.JoinPublicCwm.coder,
            InstallCommand.DownloadToolsCommand.coder,
        )

        /**
         * The basic Base64 decoder throws IllegalArgumentException on characters outside the
         * standard alphabet, such as URL-safe '-' or '_'.
         */
        fun decode(encodedCommands: String, jsonDecoder: (ByteArray) -> Map<String, Any>): InstallCommands {
            val decodedCommands = Base64.getDecoder().decode(encodedCommands)
            val decodedMap = jsonDecoder(decodedCommands)
            return fromMap(decodedMap)
        }

        @Suppress("UNCHECKED_CAST")
        fun fromMap(map: Map<String, Any>): InstallCommands {
            val version = map["v"]
            // This is a boxed equals against Int 1. If jsonDecoder gives the version as 1L or 1.0,
            // it does not match, and the version throw below is reached.
            if (version == 1) {
                val commands = map["cs"] as? List<*>
                    ?: throw IllegalStateException("cannot find commands from map")

                val decodedCommands = commands.map {
                    val commandMap = it as? Map<String, Any>
                        ?: throw IllegalStateException("cannot find commands from map")
                    val commandId = commandMap["c"] ?: throw IllegalStateException("failed to find command id from map")
                    // The match uses equals on the raw "c" value, so its type must equal the
                    // coder's commandId type.
                    val commandCoder = commandCoders.firstOrNull { coder -> coder.commandId == commandId }
                        ?: throw IllegalStateException("cannot find command coder for command $commandId")
                    commandCoder.decode(commandMap)
                }
                // Here version equals Int 1, so the cast succeeds.
                return InstallCommands(version as Int, decodedCommands)
            }
            throw IllegalStateException("version $version is not supported in install commands")
        }
    }
}
