/*
 * Builds and launches OpenSSH client processes for one connection, with authentication prompts
 * answered by the askpass program named in the environment. On construction it starts an `ssh -G`
 * run in the given scope and parses its output once. That parsed result is shared by the
 * IdentityAgent/SSH_AUTH_SOCK conflict check and by the list of identity files. Identity arguments
 * for real commands are computed lazily on first use: the key files are either passed directly
 * with -i, or first handed to an agent through the ssh-add service, which returns the keys still
 * to pass. createProcess builds the command line, runs the before-listeners, wraps a
 * ProcessBuilder in a process object matching the command type, and once that process ends
 * releases any dynamic forwarding port and runs the after-listeners.
 */
package com.jetbrains.toolbox.openssh

import com.jetbrains.toolbox.common.AvailablePortFinder
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class OpenSshAskpassRunner(
  private val connectionInfo: ConnectionInfo,
  private val sshExecutable: String,
  private val validator: SshExecutableValidator,
  internal val beforeSshListeners: List<BeforeSshListener>,
  internal val afterSshListeners: List<AfterSshListener>,
  private val beforeSshAddListeners: List<BeforeSshAddListener>,
  private val afterSshAddListeners: List<AfterSshAddListener>,
  private val onAskpassRequestSshAddListeners: List<OnAskpassRequestSshAddListener>,
  private val sshAgentInterfaceFactory: SshAgentInterfaceFactory,
  private val fileSystem: FileSystem,
  internal val scope: CoroutineScope,
) : OpenSsh {

  private val additionalConfig by lazy { generateAdditionalConfigArg() }

  /**
   * Fixed -i arguments from the connection's own key paths, used only for the config dump so that
   * it does not wait on identityKeysConfig, which itself needs the dump.
   */
  private val identityKeysPreconfiguration = generateIdentityKeys(connectionInfo.privateKeyPaths ?: emptyList())

  /**
   * Gather environment variables to a single map
   */
  private val envVars = mapOf(
    "SSH_ASKPASS" to connectionInfo.askpassExecutablePath,
    "SSH_ASKPASS_REQUIRE" to "force",
    "DISPLAY" to "1",
  ) + connectionInfo.environment // we're putting connection's env vars last to be able to override

  /**
   * Starts at construction, so the fields that createProcess reads for a DumpConfig run (envVars,
   * identityKeysPreconfiguration) are declared above this line.
   */
  private val sshConfigParser = scope.async(Dispatchers.IO) {
    SshConfigParser(dumpSshConfig())
  }

  /**
  Detect conflict between IdentityAgent and SSH_AUTH_SOCK.
  See detailed description at [SshError.SshAgentConflict]
   */
  private suspend fun checkSshConfigProblems(): SshError.SshAgentConflict? {
    val identityAgentOverride = sshConfigParser.await().identityAgent
    val sshAuthSock = System.getenv("SSH_AUTH_SOCK")
    // A conflict needs both values present and different: IdentityAgent "/a" with SSH_AUTH_SOCK
    // "/b" is a conflict, while equal paths or an unset SSH_AUTH_SOCK give null.
    return if (sshAuthSock != null && identityAgentOverride != null && identityAgentOverride != sshAuthSock) {
      Logger.warn(
        """
        |Detected a conflict in ssh-agent configuration for '${connectionInfo.toUsernameHostString()}'
        |SSH uses IdentityAgent at path: '$identityAgentOverride'
        |SSH_AUTH_SOCK is set to: '$sshAuthSock'
        |Will set SSH_AUTH_SOCK to IdentityAgent path
        """.trimMargin()
      )
      SshError.SshAgentConflict(identityAgentOverride, sshAuthSock)
    } else {
      null
    }
  }

  /**
   * Null when the system agent is not used; Execute and ForwardLocalPort processes receive this
   * value.
   */
  internal val sshAgentConflict = scope.async(Dispatchers.IO) {
    if (connectionInfo.shouldUseSystemSshAgent)
      checkSshConfigProblems()
    else
      null
  }


  private suspend fun dumpSshConfig(): List<String> {
    // Stdout and stderr are collected in separate coroutines while the exit is awaited, so neither
    // pipe is left unread during the run.
    val dumpConfigProcess = createProcess(OpenSshCommand.DumpConfig)
    dumpConfigProcess.start()
    val outputDeferred = scope.async {
      dumpConfigOutput(dumpConfigProcess)
    }
    val errorDeferred = scope.async {
      dumpConfigError(dumpConfigProcess)
    }
    val exitCode = dumpConfigProcess.awaitFinished()

    val outputLines = outputDeferred.await()
    // A failed dump is logged and yields an empty list instead of throwing, so construction
    // continues with whatever the parser makes of no lines.
    if (exitCode != 0) {
      val errorLines = errorDeferred.await()
      Logger.warn(
        """
        |SSH configuration dump for '${connectionInfo.toUsernameHostString()}' finished with non-zero exit code: ${exitCode}
        |Error output:
        |${errorLines.joinToString("\n")}
        |Output:${outputLines.joinToString("\n")}
        """.trimMargin()
      )
      return emptyList()
    }
    return outputLines
  }

  private suspend fun dumpConfigOutput(process: OpenSshProcess): List<String> = process.getOutput().toList()

  private suspend fun dumpConfigError(process: OpenSshProcess): List<String> = process.getErrorOutput().toList()

  private val identityKeysConfig: Deferred<Array<String>>


  init {
    // Deduplicates the config's identity files and drops those missing on disk, e.g. ["/k/a",
    // "/k/a", "/gone"] becomes ["/k/a"].
    val keyPaths = scope.async(Dispatchers.IO) {
      sshConfigParser.await().identityFiles.distinct().filter { key ->
        // Logs a warning and filters out non-existent keys
        if (!fileSystem.exists(key.toPath())) {
          Logger.warn("Key at path '$key' doesn't exist and will be ignored")
          false
        } else {
          true
        }
      }
    }

    // Only warns; the missing path is still passed with -F.
    connectionInfo.sshConfigPath?.let {
      if (!fileSystem.exists(it.toPath())) {
        Logger.warn("Config at path $it doesn't exist")
      }
    }

    // LAZY means ssh-add work starts only when the first Execute or ForwardLocalPort command
    // awaits it through generateConnectionArgs.
    identityKeysConfig = scope.async(start = CoroutineStart.LAZY) {
      // An agent counts as available if SSH_AUTH_SOCK is in this process's environment, in the
      // connection's environment, or a conflicting IdentityAgent path was found.
      val sshAgentAvailable = System.getenv("SSH_AUTH_SOCK") != null || (sshAgentConflict.await()?.identityAgentPath != null || connectionInfo.environment["SSH_AUTH_SOCK"] != null)
      if(!connectionInfo.shouldUseSystemSshAgent || !sshAgentAvailable) {
        Logger.info("The connection is set not to use ssh-agent.")
        generateIdentityKeys(keyPaths.await())
      } else {
        // Points ssh-add at the IdentityAgent socket so keys are added to the same agent that ssh
        // will use.
        val sshAuthSockOverride = sshAgentConflict.await()?.identityAgentPath?.let { "SSH_AUTH_SOCK" to it }
        val sshAddEnvVars = envVars + listOfNotNull(sshAuthSockOverride).toMap()

        val sshAgentInterface = sshAgentInterfaceFactory.create(sshAddEnvVars, onAskpassRequestSshAddListeners, scope)
        val sshAddService = SshAddService(sshAgentInterface, beforeSshAddListeners, afterSshAddListeners)
        // Only the keys returned here are passed with -i.
        val remainingKeys = sshAddService.addKeysToAgent(keyPaths.await())
        generateIdentityKeys(remainingKeys)
      }
    }

    // Logs every entry, including the askpass path and the connection's variables.
    logEnvVars()
  }

  /**
   * Retrieves the SSH executable, prioritizing the path
   * specified in the [ConnectionInfo] if available, otherwise using the default SSH executable.
   *
   * @return the path to the SSH executable as a [String].
   * @throws [SshExecutableError] if validation of the executable fails.
   */
  private fun getSshExecutable(): String {
    // Validated on every command build, so an invalid path fails each createProcess with
    // SshExecutableError.
    val sshPath = connectionInfo.sshExecutablePath ?: sshExecutable
    if (validator.validate(sshPath) is SshExecutableValidator.Result.Failure) {
      throw SshExecutableError(sshPath)
    }
    return sshPath
  }

  private suspend fun constructSshConfigDumpCommand(): Array<String> {
    val sshPath = getSshExecutable()
    // -G prints the resolved configuration and exits; preconfiguration=true avoids awaiting
    // identityKeysConfig, which depends on this dump and would otherwise never complete.
    return arrayOf(sshPath, "-G") + generateConnectionArgs(preconfiguration = true)
  }

  private suspend fun constructExecuteCommand(
    command: OpenSshCommand.Execute,
    dynamicPortForwardingPort: Int?,
  ): Array<String> {
    val sshPath = getSshExecutable()

    val args = generateSshArgs(command.allocatePty)

    val dynamicForwardingArgs =
      if (dynamicPortForwardingPort != null) arrayOf("-D", dynamicPortForwardingPort.toString()) else emptyArray()

    // The remote command becomes one final argument, e.g. ["ls", "-la"] becomes "ls -la".
    return arrayOf(sshPath) + dynamicForwardingArgs + args + command.command.joinToString(" ")
  }

  private suspend fun constructPortForwardingCommand(command: OpenSshCommand.ForwardLocalPort): Array<String> {

    val args = arrayOf(
      "-L",
      "${command.localAddress.hostAddress}:${command.localPort}:${command.remoteLocalAddress.hostAddress}:${command.remotePort}",
      "-N"
    )

    val sshPath = getSshExecutable()
    val sshArgs = generateSshArgs(allocatePty = true)

    return arrayOf(sshPath) + args + sshArgs
  }

  /**
   * This function appends the contents of [envVars] to the environment of the given [ProcessBuilder]
   * so that the command is correctly interpreted by the [OpenSshProcess]
   */
  internal fun setEnv(processBuilder: ProcessBuilder, environment: Map<String, String>) {
    processBuilder.environment().putAll(envVars)
    // Applied second, so variables set by before-listeners override the same keys in envVars.
    processBuilder.environment().putAll(environment)
  }

  /**
   * Prints each entry in [envVars] to the log
   */
  private fun logEnvVars() {
    if (envVars.isEmpty()) return
    val logString = buildString {
      append("Printing environment variables:")
      envVars.forEach {
        append(it.key + ": " + it.value)
          .append('\n')
      }
    }
    Logger.info(logString)
  }

  override suspend fun createProcess(command: OpenSshCommand): OpenSshProcess = withContext(Dispatchers.IO) {
    // A loopback port in 8000..65535 is reserved only for Execute commands that ask for a dynamic
    // proxy.
    val dynamicForwardingPort: AvailablePortFinder.Port? = if (command is OpenSshCommand.Execute && command.withDynamicProxy) {
      AvailablePortFinder.getNextAvailable(InetAddress.getLoopbackAddress(), 8_000, 65535)
    } else {
      null
    }
    // The same context goes to the before- and after-listeners; its environment is read after the
    // before-listeners run, so they can add variables.
    val context = SshContextImpl()
    val process = try {
      val cmd = constructCommand(command, dynamicForwardingPort?.port)
      Logger.info("Executing command ${cmd.joinToString(separator = " ")}")

      for (listener in beforeSshListeners) {
        listener.beforeSsh(context)
      }

      val builder = ProcessBuilder()
        .redirectErrorStream(command.redirectStderr)
        .command(*cmd)
      setEnv(builder, context.environment)

      when (command) {
        is OpenSshCommand.Execute -> {
          OpenSshExecProcessImpl(
            context.id,
            cmd,
            builder,
            sshAgentConflict.await(),
            dynamicForwardingPort?.port,
            scope
          )
        }

        is OpenSshCommand.ForwardLocalPort -> {
          OpenSshLocalForwardingProcessImpl(context.id, cmd, builder, sshAgentConflict.await(), scope)
        }

        is OpenSshCommand.DumpConfig -> {
          OpenSshDumpConfigProcessImpl(context.id, cmd, builder, scope)
        }
      }
    } catch (e: Throwable) {
      // The port is released here only on failure; otherwise release waits for the process to
      // finish below.
      dynamicForwardingPort?.release()
      throw e
    }

    // The finally block runs even if waiting is cancelled or throws, so the port release and
    // after-listeners still happen.
    scope.launch(Dispatchers.IO) {
      try {
        process.awaitFinished()
      } finally {
        dynamicForwardingPort?.release()
        for (listener in afterSshListeners) {
          listener.afterSsh(context)
        }
      }
    }
    process
  }

  /**
   * Constructs the appropriate SSH command based on the type of [OpenSshCommand].
   *
   * This method supports three types of SSH operations:
   * - **Execute**: Runs a remote command or script.
   * - **ForwardLocalPort**: Sets up local port forwarding through SSH.
   * - **DumpConfig**: Dumps the SSH configuration.
   *
   * @param command The SSH command to construct, represented as an [OpenSshCommand] instance.
   * @param dynamicPortForwardingPort An optional port for dynamic port forwarding, if needed.
   * @return An array of strings representing the entire SSH command and its arguments.
   */
  internal suspend fun constructCommand(
    command: OpenSshCommand,
    dynamicPortForwardingPort: Int?,
  ): Array<String> = when (command) {
    is OpenSshCommand.Execute -> constructExecuteCommand(command, dynamicPortForwardingPort)
    is OpenSshCommand.ForwardLocalPort -> constructPortForwardingCommand(command)
    is OpenSshCommand.DumpConfig -> constructSshConfigDumpCommand()
  }

  /**
   * Order is port, -F option, identity arguments, then the destination, which must come last.
   */
  private suspend fun generateConnectionArgs(preconfiguration: Boolean = false): Array<String> =
    (toPortOption(connectionInfo, "-p") ?: emptyArray()) +
    additionalConfig +
    (if (preconfiguration) identityKeysPreconfiguration else identityKeysConfig.await()) +
    connectionInfo.toUsernameHostString()

  private suspend fun generateSshArgs(allocatePty: Boolean): Array<String> {
    // -C is for compression, -o for options, -t for allocating tty
    return (
      arrayOf(if (allocatePty) "-tt" else "-T", "-vv", "-o", "EscapeChar=none", "-C") +
        generateConnectionArgs()
      )
  }

  /**
   * An explicit config path takes precedence; otherwise "-F none" skips the user config when
   * system configuration is disabled.
   */
  private fun generateAdditionalConfigArg(): Array<String> =
    if (connectionInfo.sshConfigPath != null) {
      arrayOf("-F", connectionInfo.sshConfigPath)
    } else if (!connectionInfo.shouldUseSystemConfiguration) {
      arrayOf("-F", "none")
    } else {
      emptyArray()
    }

  private fun generateIdentityKeys(paths: List<String>): Array<String> =
    paths.flatMap { listOf("-i", it) }.toTypedArray()

  private fun ConnectionInfo.toUsernameHostString() =
    if (userName != null) {
      "${userName}@${host}"
    } else {
      host
    }

  /**
   * Returns null when no port is set; the caller substitutes an empty array.
   */
  private fun toPortOption(connectionInfo: ConnectionInfo, optionPrefix: String) =
    if (connectionInfo.port != null) {
      arrayOf(optionPrefix, connectionInfo.port.toString())
    } else {
      null
    }
}
