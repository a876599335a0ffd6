/*
 * Models install commands as a closed set of variants, each with a coder in its companion that
 * rebuilds it from a map of string keys to loosely typed values. A coder gives a short commandId,
 * and its decode reads its own keys, casts the values and wraps them in URL, URI or descriptor
 * objects. A missing key stops decoding with an IllegalStateException from error, and a value of
 * the wrong type raises ClassCastException, so callers must expect decode to throw.
 */
package com.jetbrains.toolbox.installCommands

import java.net.URI
import java.net.URL

sealed class InstallCommand {

  /**
   * Defaults to requiring a signature check, though every variant declared here overrides it to
   * false.
   */
  open val needsSignatureCheck: Boolean = true

  /**
   * Represents a command to join a TBE.
   */
  data class JoinTbe(val machineConfigUrl: URL) : InstallCommand() {
    override val needsSignatureCheck: Boolean = false

    companion object {
      internal val coder: InstallCommandCoder<JoinTbe> = object : InstallCommandCoder<JoinTbe> {
        override val commandId: String = "jt"

        private val machineConfigUrlKey = "mc"

        override fun decode(command: Map<String, Any>): JoinTbe {
          // The elvis runs before the cast, so a missing key fails with its own message rather
          // than a null cast; a malformed string then fails inside the URL constructor.
          val machineConfig = (command[machineConfigUrlKey]
            ?: error("failed to parse machine config url")) as String

          return JoinTbe(URL(machineConfig))
        }
      }
    }
  }

  /**
   * Represents a command to join a Code With Me session in a TBE.
   */
  data class JoinCwmInTbe(val machineConfigUrl: URL, val sessionId: String) : InstallCommand() {
    override val needsSignatureCheck: Boolean = false

    companion object {
      internal val coder: InstallCommandCoder<JoinCwmInTbe> = object : InstallCommandCoder<JoinCwmInTbe> {
        override val commandId: String = "jcit"

        private val machineConfigUrlKey = "mc"
        private val sessionIdKey = "sid"

        override fun decode(command: Map<String, Any>): JoinCwmInTbe {
          val machineConfig = (command[machineConfigUrlKey]
            ?: error("failed to parse machine config url")) as String

          // Both keys are required; the machine config is read first, so when both are absent its
          // error is the one reported.
          val sessionId = (command[sessionIdKey]
            ?: error("failed to parse session ID")) as String

          return JoinCwmInTbe(URL(machineConfig), sessionId)
        }
      }
    }
  }

  /**
   * Represents a command to join a public Code With Me session.
   */
  data class JoinPublicCwm(val sessionURL: URI) : InstallCommand() {
    override val needsSignatureCheck: Boolean = false

    companion object {
      internal val coder: InstallCommandCoder<JoinPublicCwm> = object : InstallCommandCoder<JoinPublicCwm> {
        override val commandId: String = "jpc"

        private val sessionUrlKey = "surl"

        override fun decode(command: Map<String, Any>): JoinPublicCwm {
          val sessionUrl = (command[sessionUrlKey]
            ?: error("failed to parse session url")) as String

          return JoinPublicCwm(URI(sessionUrl))
        }
      }
    }
  }

  /**
   * Represents a command to download tools.
   */
  data class DownloadToolsCommand(private val tools: List<ToolInstallDescriptor>) : InstallCommand() {
    override val needsSignatureCheck: Boolean = false

    companion object {
      internal val coder: InstallCommandCoder<DownloadToolsCommand> = object : InstallCommandCoder<DownloadToolsCommand> {
        override val commandId: String = "dt"

        private val toolsKey = "t"

        @Suppress("UNCHECKED_CAST")
        override fun decode(command: Map<String, Any>): DownloadToolsCommand {
          val tools = (command[toolsKey] ?: error("failed to parse session url")) as List<*>
          // Each list element must itself be a map and is handed to ToolInstallDescriptor.fromMap;
          // an empty list yields a command with no tools.
          return DownloadToolsCommand(tools.map { ToolInstallDescriptor.fromMap(it as Map<String, Any>) })
        }
      }
    }
  }

  companion object
}
