/*
 * Starts a terminal session over SSH by opening a PTY-enabled shell channel with the SSHJ backend
 * and a password prompt, optionally changing to a working directory, and wrapping the channel as
 * an SshShellProcess. The abstract runner calls createProcess and then createTtyConnector, which
 * decodes output with the supplied charset. SSH failures become RemoteSdkException, and
 * createProcess rethrows any failure as ExecutionException.
 */
package com.jetbrains.gateway.terminal

import com.intellij.execution.CommandLineUtil
import com.intellij.openapi.project.Project
import com.intellij.remote.RemoteCredentials
import com.intellij.remote.RemoteSdkException
import com.intellij.ssh.SshBackendLibrary
import com.intellij.ssh.SshException
import com.intellij.ssh.channels.ShellChannel
import com.intellij.ssh.connectionBuilder
import com.intellij.ssh.process.SshShellProcess
import com.jediterm.terminal.TtyConnector
import com.jetbrains.gateway.ssh.dialogs.GatewaySshPasswordPrompt
import org.jetbrains.plugins.terminal.AbstractTerminalRunner
import org.jetbrains.plugins.terminal.ShellStartupOptions
import org.jetbrains.plugins.terminal.TerminalTabState
import org.jetbrains.plugins.terminal.fus.TerminalUsageTriggerCollector
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutionException

class SshTerminalDirectRunner(
  project: Project?,
  private val myCredentials: RemoteCredentials,
  private val myDefaultCharset: Charset
) : AbstractTerminalRunner<SshShellProcess>(project!!) {

  override fun createProcess(options: ShellStartupOptions): SshShellProcess = try {
    // The getter opens a new connection and channel on every read, so it is read once.
    val channel = shellChannel
    // The cd command is written as shell input before the process wrapper is created.
    options.workingDirectory?.let { issueCdCommand(channel, it) }
    TerminalUsageTriggerCollector.triggerSshShellStarted(myProject)
    SshShellProcess(channel)
  } catch (e: Exception) {
    throw ExecutionException(e.message, e)
  }

  private val shellChannel: ShellChannel
    get() = createShellChannel()

  private fun createShellChannel(): ShellChannel = try {
    myCredentials.connectionBuilder(myProject, null, false, GatewaySshPasswordPrompt(), SshBackendLibrary.SSHJ)
      .shellBuilder()
      .withAllocatePty(true).openChannel()
  }
  catch (e: SshException) {
    throw RemoteSdkException(e.message, e)
  }

  override fun getCurrentWorkingDir(state: TerminalTabState?): String? {
    // A null tab state yields no working directory.
    return state?.myWorkingDirectory
  }

  override fun createTtyConnector(process: SshShellProcess): TtyConnector {
    return JschProcessTtyConnector(process, myDefaultCharset)
  }

  override fun getDefaultTabTitle(): String {
    // Host "srv" with literal port "22" gives the title "srv:22".
    return myCredentials.host + ":" + myCredentials.literalPort
  }

  companion object {
    private fun issueCdCommand(channel: ShellChannel, directory: String) {
      // trimIndent drops the first and last blank lines, leaving "cd <quoted dir>\n"; that
      // trailing newline makes the remote shell run the command, and posixQuote keeps spaces or
      // shell characters in the path from splitting it.
      val cdCommand = """
            cd ${CommandLineUtil.posixQuote(directory)}
            
            """.trimIndent()
      channel.outputStream.write(cdCommand.toByteArray(StandardCharsets.UTF_8))
      // Flushing pushes the command to the remote before the session starts.
      channel.outputStream.flush()
    }
  }
}
