/*
 * Translates each event of one ssh process into either a validation failure added to that
 * process's shared failure set or an authentication-manager call keyed by the process id. The
 * authentication calls are skipped when the connection uses a custom askpass executable, matching
 * the listeners in OpenSshConnection. Because failures go into a set, an event that repeats an
 * equal failure adds nothing: two ConnectionTimeout events leave a single CONNECTION_TIMEOUT
 * entry.
 */
package com.jetbrains.toolbox.gateway.ssh.openssh

import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure
import com.jetbrains.toolbox.openssh.SshError
import com.jetbrains.toolbox.openssh.SshEvent

import kotlinx.coroutines.flow.FlowCollector

import org.tinylog.kotlin.Logger

/**
 * The connection supplies the authentication manager, the environment id and the connection
 * settings; the process supplies the failure set and the id used as the session key.
 */
internal class SshEventCollector(private val connection: OpenSshConnection, private val process: OpenSshConnection.InternalSshProcess) : FlowCollector<SshEvent> {
  override suspend fun emit(event: SshEvent) {
    when (event) {
      is SshError.HostKeyVerificationFailed -> process.sshErrors.value.add(
        SshValidationFailure.HostKeyVerificationFailed(
          event.host
        )
      )

      is SshError.InaccessibleFile -> process.sshErrors.value.add(
        SshValidationFailure.InaccessibleFile(
          event.type,
          event.path,
          event.reason
        )
      )

      is SshError.TooWidePermissions -> process.sshErrors.value.add(
        SshValidationFailure.TooWidePermissions(
          event.keyPath
        )
      )

      is SshError.UnknownError -> process.sshErrors.value.add(
        SshValidationFailure.UnknownSshValidationFailure(
          event.exitCode,
          event.stdout,
          event.stderr
        )
      )

      is SshError.UnresolvedHostname -> process.sshErrors.value.add(
        SshValidationFailure.UnresolvedHostname(
          event.hostname,
          event.reason
        )
      )

      is SshError.SshAgentConflict ->
        // An agent conflict is only reported when other failures are already present
        if (process.sshErrors.value.isNotEmpty()) {
          // Arrival order matters here: an agent conflict that arrives before any other failure is
          // dropped for good, even if failures follow.
          process.sshErrors.value.add(
            SshValidationFailure.SshAgentConflict(
              event.identityAgentPath, event.sshAuthSock
            )
          )
        }

      // Events with no payload map to fixed constants, so they repeat without adding duplicates.
      SshError.AuthenticationError -> process.sshErrors.value.add(SshValidationFailure.SimpleValidationFailures.WRONG_CREDENTIALS)
      SshError.ConnectionRefused -> process.sshErrors.value.add(SshValidationFailure.SimpleValidationFailures.CONNECTION_REFUSED)
      SshError.ConnectionTimeout -> process.sshErrors.value.add(SshValidationFailure.SimpleValidationFailures.CONNECTION_TIMEOUT)
      SshError.HostUnreachable -> process.sshErrors.value.add(SshValidationFailure.SimpleValidationFailures.HOST_UNREACHABLE)
      SshError.ForwardingProhibited -> process.sshErrors.value.add(SshValidationFailure.SimpleValidationFailures.FORWARDING_PROHIBITED)

      is SshEvent.AuthenticationStarted -> {
        if (connection.customAskpass()) return
        Logger.info("Authentication started for host: ${event.host} as user: ${event.user}")
        // The session is keyed by the ssh process id; AuthenticationFinished closes it, while
        // AuthenticationFailed only reports an error and leaves it open.
        connection.authenticationManager.createSession(process.openSshProcess.id, connection.devEnvironmentId, connection.sshConnectionInfo.shouldAskForPassword)
      }

      SshEvent.AuthenticationFailed -> {
        if (connection.customAskpass()) return
        Logger.info("Authentication failed for connection: ${connection.devEnvironmentId}.")
        // The error text is a fixed message; no details from the event are passed on.
        connection.authenticationManager.reportError(process.openSshProcess.id, "Authentication failed")
      }

      SshEvent.AuthenticationFinished -> {
        if (connection.customAskpass()) return
        Logger.info("Authentication succeeded for connection: ${connection.devEnvironmentId}")
        connection.authenticationManager.closeSession(process.openSshProcess.id)
      }

      SshEvent.AskpassRequested -> {
        if (connection.customAskpass()) {
          // nothing to do here
        }
        else {
          // Forwards the askpass request to the session keyed by this process's id, which
          // AuthenticationStarted is expected to have opened.
          connection.authenticationManager.reportAskpassRequest(process.openSshProcess.id)
        }
      }
    }
  }
}
