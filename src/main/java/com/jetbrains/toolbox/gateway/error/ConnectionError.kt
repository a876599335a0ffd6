/*
 * Models the connection failures the gateway can report, each with a plain English message, a
 * localized twin and, for some, a description tree of advice, code snippets or an action. SSH
 * validation failures enter through fromSshValidationFailure, which maps each one to a subtype,
 * drops duplicates and wraps several into one CompositeError. fromSshException maps SSH client
 * exceptions the same way. For a key whose permissions are too open, the description carries a fix
 * script for the current OS and, outside Windows, a Quick fix action that calls
 * quickFixPermissions on the key file.
 */
package com.jetbrains.toolbox.gateway.error

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.trn
import com.jetbrains.toolbox.openssh.SshException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlin.io.path.absolutePathString
import kotlinx.coroutines.runBlocking

/**
 * The class is sealed, so every `when` over it must name each subtype. Each subtype overrides
 * message and localized with the same wording, and only some add a description.
 */
sealed class ConnectionError : EnvironmentError() {
  data object HostUnreachable : ConnectionError() {
    override val message =
      "Failed to initialize access to the remote host"
    override val localized =
      trl("Failed to initialize access to the remote host")
  }

  data class UnresolvedHostname(
    val hostname: String,
    val reason: String,
  ) : ConnectionError() {
    override val message = "Unresolved hostname"

    override val localized = trl("Unresolved hostname")

    /**
     * The description is built once, when the object is created, from the hostname and reason
     * passed in. The advice below it is the same for every hostname.
     */
    override val description: List<DescriptionTree> = listOf(
      DescriptionTree.Text(
        trl("The hostname {{hostname}} could not be resolved: {{reason}}",
            "hostname" to hostname, "reason" to reason
      )),
      DescriptionTree.Text(trl("Check your connection to the remote host")),
      DescriptionTree.Bulletpoints(listOf(
          trl("Check your Internet connection"),
          trl("Connect to the required VPN"),
          trl("Check your proxy configuration")
        ))
    )
  }

  data object ConnectionTimeout : ConnectionError() {
    override val message: String = "Connection timeout"
    override val localized: LocalizableString = trl("Connection timeout")
  }

  data object ConnectionRefused : ConnectionError() {
    override val message: String = "Connection refused"
    override val localized: LocalizableString = trl("Connection refused")
  }

  data object AuthenticationError : ConnectionError() {
    override val message: String = "Failed to authenticate to remote host"

    override val localized: LocalizableString =
      trl("Failed to authenticate to remote host")

    override val description = listOf(
      DescriptionTree.Text(trl("All authentication methods failed"))
    )
  }

  /**
   * Only keyPath is a constructor property, so equality and distinct() compare just the path as
   * given and not its absolute form.
   */
  data class TooWidePermissions(
    val keyPath: String,
  ) : ConnectionError() {
    /**
     * The path is resolved against the process working directory when the error is built. For
     * example, "id_rsa" becomes "<cwd>/id_rsa", and that absolute form appears in the message, the
     * scripts and both branches below.
     */
    private val absolutePathString = Path.of(keyPath).absolutePathString()
    override val message =
      "The public key '$absolutePathString' is ignored: Permissions are too open. To fix this problem, set proper permissions to the key."

    override val localized =
      trl("The public key '{{absolutePathString}}' is ignored: Permissions are too open. To fix this problem, set proper permissions to the key.",
          "absolutePathString" to absolutePathString)

    override val description: List<DescriptionTree> =
      buildList {
        // The OS check runs once, when the error is created. Windows gets a PowerShell and icacls
        // script with no action; any other OS gets a chmod script plus the Quick fix button.
        if (OS.isWindows) {
          add(
            DescriptionTree.Code(
              """
          # Set Key File Variable:
            New-Variable -Name Key -Value "$absolutePathString"

          # Remove Inheritance:
            Icacls ${'$'}Key /c /t /Inheritance:d

          # Set Ownership to Owner:
            # Key's within ${'$'}env:UserProfile:
              Icacls ${'$'}Key /c /t /Grant ${'$'}{env:UserName}:F

            # Key's outside of ${'$'}env:UserProfile:
              TakeOwn /F ${'$'}Key
              Icacls ${'$'}Key /c /t /Grant:r ${'$'}{env:UserName}:F

          # Remove All Users, except for Owner:
            Icacls ${'$'}Key /c /t /Remove:g Administrator "Authenticated Users" BUILTIN\Administrators BUILTIN Everyone System Users

          # Verify:
            Icacls ${'$'}Key

          # Remove Variable:
            Remove-Variable -Name Key
          """.trimIndent()
            )
          )
        } else {
          // The path is placed inside double quotes, so the shell keeps a path that contains
          // spaces as one argument.
          add(
            DescriptionTree.Code(
              """
            #!/bin/bash
            chmod 600 "$absolutePathString"
            """.trimIndent()
            )
          )

          // Blocks until the permission fix has finished and reports whether it succeeded
          add(DescriptionTree.Action(trl("Quick fix")) {
            // runBlocking makes the lambda's result the value of quickFixPermissions. That result
            // is true when the permissions were set and false when setting them threw.
            runBlocking {
              quickFixPermissions(this@TooWidePermissions)
            }
          })
        }
      }
  }

  data class InaccessibleFile(
    val type: String,
    val path: String,
    val reason: String,
  ) : ConnectionError() {
    /**
     * type and path are placed into the text as they are. For example, type "config" and path
     * "/home/u/.ssh/config" give "Inaccessible config file at /home/u/.ssh/config".
     */
    override val message: String = "Inaccessible $type file at $path"

    override val localized: LocalizableString = trl("Inaccessible {{type}} file at {{path}}", "type" to type, "path" to path)

    /**
     * notr marks the reason as text that is not to be translated, so the system or library wording
     * reaches the user as it was produced.
     */
    override val description: List<DescriptionTree>? = listOf(DescriptionTree.Text(notr(reason)))
  }

  /**
   * The default localized title is generic. toError passes a more specific localized string as a
   * second, positional argument.
   */
  data class UnknownError(
    override val message: String,
    override val localized: LocalizableString = trl("Unknown error"),
  ) : ConnectionError()

  data class CompositeError(
    val errors: List<ConnectionError>,
  ) : ConnectionError() {
    /**
     * The count comes from the list after distinct(). A CompositeError built by
     * fromSshValidationFailure therefore never counts the same error twice.
     */
    override val message: String = "Encountered ${errors.size} errors during SSH connection"

    /**
     * trn picks the singular or plural template from errors.size. For example, 1 gives
     * "Encountered 1 error…" and 3 gives "Encountered 3 errors…".
     */
    override val localized = trn("Encountered {{count}} error during SSH connection",
                                 "Encountered {{count}} errors during SSH connection",
                                 errors.size,
                                 "count" to errors.size.toString())
  }

  data class HostKeyVerificationFailed(
    val host: String,
  ) : ConnectionError() {
    override val message = "Host key verification failed"

    override val localized = trl("Host key verification failed")

    override val description = listOf(
      DescriptionTree.Text(trl("The verification of the host key has failed for host: {{host}}", "host" to host)), DescriptionTree.Text(
      trl("The problem may indicate that:")),
      DescriptionTree.Bulletpoints(listOf(trl("Someone could be eavesdropping on you right now (man-in-the-middle attack)"),
                                          trl("The identity of the host present at the provided address has changed."))),
      DescriptionTree.Text(
        trl("If you are sure that the connection is safe, delete the conflicting entry in file: ~/.ssh/known_hosts")
      )
    )
  }

  data class NonZeroExitCode(
    val exitCode: Int?,
  ): ConnectionError() {
    /**
     * exitCode may be null. String interpolation and toString() then both render it as "null".
     */
    override val message: String = "Command returned non-zero exit code: $exitCode"

    override val localized: LocalizableString = trl("Command returned non-zero exit code: {{exitCode}}", "exitCode" to exitCode.toString())
  }

  data class SshAgentConflict(
    val identityAgentPath: String?,
    val sshAuthSock: String?,
  ): ConnectionError() {
    override val message: String = "Detected a conflict in ssh-agent configuration"

    override val localized: LocalizableString = trl("Detected a conflict in ssh-agent configuration")

    /**
     * Each null path shows as "(not set)", so the two code blocks still appear side by side when
     * only one of the settings exists.
     */
    override val description: List<DescriptionTree> = listOf(
      DescriptionTree.Text(trl("The IdentityAgent property in ssh_config points to:")),
      DescriptionTree.Code(identityAgentPath ?: "(not set)") ,
      DescriptionTree.Text(trl("The SSH_AUTH_SOCK environment variable points to:")),
      DescriptionTree.Code(sshAuthSock ?: "(not set)") ,
      DescriptionTree.Text(trl("This conflict may lead to problems with authentication.")),
      DescriptionTree.Bulletpoints(listOf(
        trl("The problem is often associated with configuring 1Password or another 3rd party ssh-agent."),
        trl("Update both IdentityAgent property in your ssh_config and SSH_AUTH_SOCK environment variable."),
        trl("Make sure that environment variable is inherited by Toolbox App")
      )),
      DescriptionTree.Text(trl("SSH_AUTH_SOCK in the scope of this connection has been overridden to match IdentityAgent path")
      )
    )
  }

  data class SshExecutableError(
    val executablePath: String,
  ): ConnectionError() {
    override val message: String = "The SSH executable path does not point to valid OpenSSH client"

    override val localized: LocalizableString = trl("The SSH executable path does not point to valid OpenSSH client")

    /**
     * The path is shown as code between two text nodes, so it stands apart from the sentence that
     * wraps it.
     */
    override val description: List<DescriptionTree> = listOf(
      DescriptionTree.Text(trl("The SSH executable path:")),
      DescriptionTree.Code(executablePath),
      DescriptionTree.Text(trl(" does not point to valid OpenSSH client.")),
      DescriptionTree.Text(trl("Please install an OpenSSH client. Then, restart Toolbox App and select proper OpenSSH client in the Advanced settings. If the client path is not present in selection field, you can provide the path manually."))
    )
  }

  data object SshExecutableMissing: ConnectionError() {
    override val message: String = "Could not find OpenSSH client executable"

    override val localized: LocalizableString = trl("Could not find OpenSSH client executable")

    override val description: List<DescriptionTree> = listOf(
      DescriptionTree.Text(trl("Please install an OpenSSH client. Then, restart Toolbox App and select proper OpenSSH client in the Advanced settings. If the client path is not present in selection field, you can provide the path manually."))
    )
  }

  data object ForwardingProhibited: ConnectionError() {
    override val message: String = "The TCP port forwarding is administratively prohibited on SSH server"

    override val localized: LocalizableString = trl("The TCP port forwarding is administratively prohibited on SSH server")

    override val description: List<DescriptionTree> = listOf(
      DescriptionTree.Text(trl("Contact your remote machine administrator or change the configuration of SSH server")),
      DescriptionTree.Text(trl("To enable the TCP port forwarding in OpenSSH server, add the following line to the sshd_config:")),
      DescriptionTree.Code("AllowTcpForwarding yes"),
      DescriptionTree.Text(trl("Remember to restart the OpenSSH server after applying changes to the configuration."))
    )
  }

  companion object {
    /**
     * The map, distinct and size steps work together. For example, [CONNECTION_TIMEOUT,
     * CONNECTION_TIMEOUT] maps to two equal ConnectionTimeout objects, distinct() leaves one, and
     * that single error is returned as it is. [TIMEOUT, REFUSED] gives a CompositeError of two. An
     * empty list falls through to CompositeError with zero errors.
     */
    fun fromSshValidationFailure(failures: List<SshValidationFailure>) = failures
      .map {
        // Equality of the mapped errors, from data class and data object semantics, is what lets
        // distinct() collapse repeated failures.
        it.toError()
      }
      .distinct()
      .let {
        // Any size other than 1, including 0, goes to the else branch.
        when (it.size) {
          1 -> it.first()
          else -> CompositeError(it)
        }
      }

    /**
     * Fully qualified names tell the openssh exception apart from the nested ConnectionError
     * subtype of the same simple name. The when has one branch, which must cover every
     * SshException subtype for the expression to compile.
     */
    fun fromSshException(sshException: SshException) = when (sshException) {
      is com.jetbrains.toolbox.openssh.SshExecutableError -> com.jetbrains.toolbox.gateway.error.ConnectionError.SshExecutableError(sshException.path)
    }

    /**
     * The when is used as an expression over a sealed type, so the compiler requires a branch for
     * every SshValidationFailure subtype. A new failure kind fails compilation here until it is
     * mapped.
     */
    private fun SshValidationFailure.toError(): ConnectionError = when (this) {
      is SshValidationFailure.UnknownSshValidationFailure -> UnknownError(
        message = "Unknown ssh validation failure",
        trl("Unknown SSH validation failure"),
      )

      is SshValidationFailure.UnresolvedHostname -> UnresolvedHostname(hostname = hostname, reason = reason)

      is SshValidationFailure.SimpleValidationFailures -> when (this) {
        // The nested when over the enum entries is exhaustive too. WRONG_CREDENTIALS becomes the
        // generic AuthenticationError and carries no detail about which credential failed.
        SshValidationFailure.SimpleValidationFailures.HOST_UNREACHABLE -> HostUnreachable
        SshValidationFailure.SimpleValidationFailures.CONNECTION_TIMEOUT -> ConnectionTimeout
        SshValidationFailure.SimpleValidationFailures.CONNECTION_REFUSED -> ConnectionRefused
        SshValidationFailure.SimpleValidationFailures.WRONG_CREDENTIALS -> AuthenticationError
        SshValidationFailure.SimpleValidationFailures.FORWARDING_PROHIBITED -> ForwardingProhibited
      }

      is SshValidationFailure.TooWidePermissions -> TooWidePermissions(keyPath = this.key)

      is SshValidationFailure.InaccessibleFile -> InaccessibleFile(type = fileType, path = path, reason = reason)

      is SshValidationFailure.HostKeyVerificationFailed -> HostKeyVerificationFailed(
        host = host
      )

      is SshValidationFailure.NonZeroExitCode -> NonZeroExitCode(
        exitCode = exitCode
      )

      is SshValidationFailure.SshAgentConflict -> SshAgentConflict(
        identityAgentPath = this.identityAgentPath,
        sshAuthSock = this.sshAuthSock
      )
    }
  }
}

/**
 * Leaves read and write on the key to its owner alone, as the shown chmod 600 does; false when that
 * fails, or where the file system has no POSIX permissions.
 */
private fun quickFixPermissions(error: ConnectionError.TooWidePermissions): Boolean = try {
  // "rw-------" gives the owner read and write and gives group and others nothing, the same mode
  // as 600. The file is changed in place.
  Files.setPosixFilePermissions(Path.of(error.keyPath), PosixFilePermissions.fromString("rw-------"))
  // true is reached only when the call above returned without throwing.
  true
} catch (e: Exception) {
  // Any exception is caught and reported only as false. The Quick fix action therefore learns that
  // the fix failed but not why.
  false
}
