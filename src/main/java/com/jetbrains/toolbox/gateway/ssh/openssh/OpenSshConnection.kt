/*
 * Runs ssh commands through an OpenSsh runner that is built lazily for the current ssh executable
 * path and rebuilt when that path changes or process creation fails. Each spawned process is
 * wrapped so that its event stream feeds a per-process set of validation failures and the
 * authentication manager. Listeners registered with the runner open and close authentication
 * sessions and create, read and delete per-session askpass log files, but only when no custom
 * askpass executable is configured. validate builds on this by running `exit` with a 30-second
 * limit and turning collected failures, a nonzero exit code or a timeout into a failure list.
 */
package com.jetbrains.toolbox.gateway.ssh.openssh

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.gateway.ssh.SshAuthenticationManager
import com.jetbrains.toolbox.gateway.ssh.SshConnection
import com.jetbrains.toolbox.gateway.ssh.SshOutputDumpImpl
import com.jetbrains.toolbox.gateway.ssh.SshProcess
import com.jetbrains.toolbox.gateway.ssh.awaitOrKill
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.openssh.AfterSshAddListener
import com.jetbrains.toolbox.openssh.AfterSshListener
import com.jetbrains.toolbox.openssh.BeforeSshAddListener
import com.jetbrains.toolbox.openssh.BeforeSshListener
import com.jetbrains.toolbox.openssh.OnAskpassRequestSshAddListener
import com.jetbrains.toolbox.openssh.OpenSsh
import com.jetbrains.toolbox.openssh.OpenSshCommand
import com.jetbrains.toolbox.openssh.OpenSshFactory
import com.jetbrains.toolbox.openssh.OpenSshProcess
import com.jetbrains.toolbox.openssh.SshException
import com.jetbrains.toolbox.opensshAskpass.AskpassService
import com.jetbrains.toolbox.openssh.SshAddContext
import com.jetbrains.toolbox.openssh.SshAddResult
import com.jetbrains.toolbox.openssh.SshContext

import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap

import kotlin.text.Charsets
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import okio.FileSystem
import okio.Path

import org.tinylog.kotlin.Logger

/**
 * SSH connection backed by OpenSSH. Manages authentication sessions and askpass log files
 * for the `ssh` and `ssh-add` processes it spawns.
 */
class OpenSshConnection(
  internal val devEnvironmentId: DevEnvironmentId,
  private val sshExecutable: StateFlow<String?>,
  internal val sshConnectionInfo: SshConnectionInfo,
  private val askpassService: AskpassService,
  internal val authenticationManager: SshAuthenticationManager,
  private val preprocessor: SshConnectionInfoPreprocessor,
  private val openSshFactory: OpenSshFactory,
  dialogManager: DialogManager,
  private val fileSystem: FileSystem,
  private val sshOutputDump: SshOutputDumpImpl?,
  private val scope: CoroutineScope,
) : SshConnection {

  companion object {
    private val VALIDATION_TIMEOUT = 30.toDuration(DurationUnit.SECONDS)

    /**
     * Name of the environment variable that carries the askpass log path to the child process;
     * sshAddListener sets the same name as a literal.
     */
    private const val LOG_FILE_KEY = "TB_ASKPASS_LOG"
  }

  /**
   * Wraps an [OpenSshProcess] and collects the SSH failures reported by its events.
   */
  inner class InternalSshProcess(
    internal val openSshProcess: OpenSshProcess,
  ) : SshProcess {
    /**
     * The set is concurrent because SshEventCollector adds to it from the event-reading coroutine
     * while validate reads it; the flow's value is mutated in place and never replaced, so
     * additions emit nothing and readers only see them by reading value.
     */
    internal val sshErrors = MutableStateFlow(ConcurrentHashMap.newKeySet<SshValidationFailure>())

    /**
     * Collection starts as soon as the wrapper is constructed and runs in the connection's scope,
     * not the caller's.
     */
    private val eventReadingJob = scope.launch {
      openSshProcess.events.collect(SshEventCollector(this@OpenSshConnection, this@InternalSshProcess))
    }

    override val isAlive: Boolean
      get() = !openSshProcess.isFinished

    override suspend fun awaitFinished(): Int {
      val exitCode = openSshProcess.awaitFinished()
      // Waiting for event collection to end after exit lets callers of awaitFinished read
      // sshFailures with the process's events already applied.
      eventReadingJob.join()

      return exitCode
    }

    override fun consumeInput(input: InputStream) {
      return openSshProcess.consumeInput(input)
    }

    override fun consumeInput(array: ByteArray) {
      return openSshProcess.consumeInput(array)
    }

    override fun closeInput() {
      return openSshProcess.closeInput()
    }

    override suspend fun getOutput(): Flow<String> {
      return openSshProcess.getOutput()
    }

    override suspend fun getErrorOutput(): Flow<String> {
      return openSshProcess.getErrorOutput()
    }

    override fun kill(forcefully: Boolean) {
      openSshProcess.close(forcefully)
    }

    override val dynamicForwardingPort: Int?
      get() = openSshProcess.dynamicForwardingPort

    /**
     * The same set exposed read-only; its contents keep growing while events arrive.
     */
    override val sshFailures: StateFlow<Set<SshValidationFailure>> = sshErrors
  }

  /**
   * This listener intercepts events pertaining to `ssh-add` calls: it manages the authentication
   * session and asks the user to confirm adding the key to the agent.
   */
  private val sshAddListener = object : AfterSshAddListener, BeforeSshAddListener, OnAskpassRequestSshAddListener {
    // Maps ssh-add context ids to their log files; only confirmed additions get an entry.
    val logFiles = ConcurrentHashMap<String, Path>()

    override suspend fun beforeSshAdd(context: SshAddContext) {
      if (customAskpass()) {
        // sessions are only managed for the built-in askpass
        return
      }
      // The session is opened before the confirmation dialog, and afterSshAdd closes it whether or
      // not the user confirmed.
      authenticationManager.createSession(context.id, devEnvironmentId, sshConnectionInfo.shouldAskForPassword)

      val logFile = createAskpassLogFile(devEnvironmentId, context.id)

      val userDecision = dialogManager.showSshAgentAdditionConfirmationDialog(context.keyPath)
      if (!userDecision) {
        // On refusal the log file is deleted and no map entry is made, so afterSshAdd's remove
        // returns null and skips readLogFile.
        fileSystem.delete(logFile)
        context.cancel()
      }
      else {
        logFiles[context.id] = logFile
        context.environment["TB_ASKPASS_LOG"] = logFile.toString()
      }
    }

    override suspend fun afterSshAdd(context: SshAddContext, result: SshAddResult) {
      if (!customAskpass()) {
        authenticationManager.closeSession(context.id)
      }
      // Reads and deletes the log before the result is handled, so the log is logged even when the
      // addition failed.
      logFiles.remove(context.id)?.let { readLogFile(it) }

      when (result) {
        SshAddResult.Success -> {
          // do nothing
        }
        is SshAddResult.Failure -> {
          dialogManager.showSshAddFailureDialog(context.keyPath, result.errorMessage)
        }
        SshAddResult.CancelledByUser -> {
          Logger.info("The addition of SSH key: '${context.keyPath}' was cancelled by the user")
        }
      }
    }

    override suspend fun onAskpassRequest(context: SshAddContext) {
      authenticationManager.reportAskpassRequest(context.id)
    }
  }

  /**
   * This listener intercepts `ssh` events and keeps an askpass log file per session.
   *
   * The [mutex] guards updates of [logFiles].
   */
  private val sshListener = object : AfterSshListener, BeforeSshListener {
    val mutex = Mutex()
    // Holds an immutable map inside a flow; += and -= are read-modify-write steps, which is why
    // every update is done under mutex.
    val logFiles: MutableStateFlow<Map<String, Path>> = MutableStateFlow(emptyMap())

    override suspend fun beforeSsh(context: SshContext) {
      if (customAskpass()) {
        // sessions are only managed for the built-in askpass
        return
      }
      val logFile = createAskpassLogFile(devEnvironmentId, context.id)

      context.environment.putAll(mapOf(LOG_FILE_KEY to logFile.toString()))
      mutex.withLock {
        logFiles.value += context.id to logFile
      }
    }

    override suspend fun afterSsh(context: SshContext) {
      if (customAskpass()) {
        // sessions are only managed for the built-in askpass
        return
      }
      val logFile = mutex.withLock {
        // getValue throws if beforeSsh did not register this context id, so afterSsh relies on
        // beforeSsh having run for the same context without a custom askpass.
        logFiles.value.getValue(context.id).also { logFiles.value -= context.id }
      }
      // The session is closed here after the process ends, independent of the
      // AuthenticationFinished event handled by SshEventCollector.
      authenticationManager.closeSession(context.id)
      readLogFile(logFile)
    }
  }

  /**
   * Computed once at construction: with a custom askpass no askpass-service variables are passed
   * to the preprocessor.
   */
  private val environment = if (customAskpass()) {
    emptyMap()
  }
  else {
    askpassService.environment
  }

  /**
   * Pairs the executable path with the runner built for it, so a runner is reused only while
   * sshExecutable still holds that same path.
   */
  private val runner: MutableStateFlow<Pair<String, OpenSsh>?> = MutableStateFlow(null)

  /**
   * The same listener objects are registered for both the before and after hooks of ssh and for
   * all three ssh-add hooks.
   */
  private fun createRunner(executable: String): OpenSsh =
    openSshFactory.create(
      executable,
      preprocessor.preprocess(devEnvironmentId.environmentId, sshConnectionInfo, askpassService.askpassExecutablePath, environment),
      listOf(sshListener),
      listOf(sshListener),
      listOf(sshAddListener),
      listOf(sshAddListener),
      listOf(sshAddListener),
    )

  /**
   * A configured askpass executable switches off all session management and askpass log handling
   * in this class and in SshEventCollector.
   */
  internal fun customAskpass(): Boolean {
    return sshConnectionInfo.askpassExecutable != null
  }

  /**
   * For providerId "p" and session "abc" this yields <toolbox
   * cache>/askpass_log/askpass_log_p_abc, created empty (or truncated) so the askpass side has a
   * file to write to.
   */
  internal fun createAskpassLogFile(
    devEnvironmentId: DevEnvironmentId,
    sessionUuid: String,
  ): Path {
    val askpassLogDir = StandardPaths.toolboxCacheLocation.resolve("askpass_log")

    val askpassLogName = "askpass_log_${devEnvironmentId.providerId}_$sessionUuid"
    val fileName = askpassLogDir.resolve(askpassLogName)

    fileSystem.createDirectories(askpassLogDir)
    fileSystem.write(fileName) { }

    return fileName
  }

  /**
   * Reads the whole file as UTF-8, logs it at debug level only when non-empty, then deletes it;
   * this is the only place these log files are removed after a process ends.
   */
  internal fun readLogFile(logFile: Path) {
    val askpassLog = fileSystem.read(logFile) {
      readString(Charsets.UTF_8)
    }

    if (askpassLog.isNotEmpty()) {
      Logger.debug("Askpass log:\n$askpassLog")
    }

    fileSystem.delete(logFile)
  }

  private suspend fun executeWithLogAndAuthentication(command: OpenSshCommand): InternalSshProcess =
    withContext(Dispatchers.IO) {
      // Reads the executable path at call time, so a later change to sshExecutable takes effect on
      // the next command.
      val currentExecutable = sshExecutable.value ?: throw ConnectionError.SshExecutableMissing

      // updateAndGet retries its lambda under contention, so createRunner may run for a candidate
      // that is then discarded. Example: runner for "/usr/bin/ssh" and sshExecutable now
      // "/opt/ssh" gives a new runner, while the same path reuses the old one.
      val currentRunner = runner.updateAndGet { currentRunner ->
        when {
          currentRunner == null -> currentExecutable to createRunner(currentExecutable)
          currentRunner.first == currentExecutable -> currentRunner
          else -> currentExecutable to createRunner(currentExecutable)
        }
      }!!.second

      val process = try {
        currentRunner.createProcess(command)
      }
      catch (e: SshException) {
        // On SshException the runner is replaced unconditionally and creation is retried once; a
        // second SshException propagates to the caller.
        runner.updateAndGet { currentExecutable to createRunner(currentExecutable) }!!.second.createProcess(command)
      }
      sshOutputDump?.dumpOutput(devEnvironmentId, process)

      process.start()

      InternalSshProcess(process)
    }

  override suspend fun executeCommand(command: Array<String>, redirectStderrToStdout: Boolean, allocateDynamicProxy: Boolean, allocatePty: Boolean): SshProcess {
    val openSshCommand = OpenSshCommand.Execute(command.toList(), allocatePty, allocateDynamicProxy, redirectStderrToStdout)
    return executeWithLogAndAuthentication(openSshCommand)
  }

  override suspend fun validate(): List<SshValidationFailure> = withContext(Dispatchers.IO) {

    val internalProcess = try {
      // Runs `exit` with a pty purely to prove that connecting and authenticating work;
      // SshException becomes a ConnectionError, while SshExecutableMissing passes through
      // unchanged.
      executeWithLogAndAuthentication(OpenSshCommand.Execute(listOf("exit"), allocatePty = true, withDynamicProxy = false, redirectStderr = false))
    }
    catch (e: SshException) {
      throw ConnectionError.fromSshException(e)
    }

    // Both streams are collected concurrently while the process runs; on the success path they are
    // never awaited, but withContext still waits for these children before returning.
    val stdoutDeferred = async { internalProcess.getOutput().toList().joinToString("\n") }
    val stderrDeferred = async { internalProcess.getErrorOutput().toList().joinToString("\n") }

    // A null result means the process did not finish within 30 seconds.
    val exitCode = internalProcess.awaitOrKill(VALIDATION_TIMEOUT)

    return@withContext if (exitCode != null) {
      val failures = internalProcess.sshFailures.value

      // Collected failures take precedence over the exit code: exit 255 with a host key failure
      // returns that failure, not NonZeroExitCode, and failures are returned even on exit 0.
      if (failures.isNotEmpty()) {
        val stdout = stdoutDeferred.await()
        val stderr = stderrDeferred.await()

        Logger.warn("Connection validation failed.\nStdout: $stdout\nStderr: $stderr")
        failures.toList()
      }
      else if (exitCode == 0) {
        emptyList()
      }
      else {
        val stdout = stdoutDeferred.await()
        val stderr = stderrDeferred.await()

        Logger.warn("Connection validation failed.\nExit code: $exitCode\nStdout: $stdout\nStderr: $stderr")

        listOf(SshValidationFailure.NonZeroExitCode(exitCode))
      }
    }
    else { // timeout
      Logger.warn("Connection validation failed. Connection timeout")
      val stdout = stdoutDeferred.await()
      val stderr = stderrDeferred.await()

      Logger.warn("Connection validation failed.\nConnection timeout\nStdout: $stdout\nStderr: $stderr")
      listOf(SshValidationFailure.SimpleValidationFailures.CONNECTION_TIMEOUT)
    }
  }
}
