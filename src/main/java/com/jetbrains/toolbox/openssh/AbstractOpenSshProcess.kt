/*
 * Runs an OpenSSH child process from a ProcessBuilder, gives access to its stdin, stdout and
 * stderr, and turns stderr lines into a stream of SSH events and errors. A subclass calls
 * startProcess, which starts the process, completes the two output deferreds and launches a
 * coroutine that reads stderr. Each stderr line is tested against the patterns in a fixed order,
 * and the first match is emitted into a shared flow. When stderr ends, an optional agent conflict
 * and then an End marker are emitted, and End closes the events flow. The host named in the latest
 * "Authenticating to" line is kept so that a host key failure can report it.
 */
package com.jetbrains.toolbox.openssh

import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.common.io.InputStreamRepeatableFlow
import java.io.InputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

abstract class AbstractOpenSshProcess(
    private val processBuilder: ProcessBuilder,
    private val sshAgentConflict: SshError.SshAgentConflict?,
    private val scope: CoroutineScope,
) : OpenSshProcess {
    /**
     * Stays null until startProcess runs, so awaitFinished suspends until then and the input
     * methods throw.
     */
    private val process = MutableStateFlow<Process?>(null)
    private val stdout = CompletableDeferred<InputStreamRepeatableFlow>()
    private val stderr = CompletableDeferred<InputStreamRepeatableFlow>()
    /**
     * Replay of one lets a late subscriber see the latest element, so one that subscribes after
     * the end gets End and completes at once.
     */
    private val eventSharedFlow: MutableSharedFlow<EventElement> = MutableSharedFlow(1)

    private sealed interface EventElement {

        data class Next(val event: SshEvent) : EventElement

        data object End : EventElement

    }

    // here we remember which host we are currently authenticating, this is useful to emit error on "Host key verification failed" error.
    // Because this error is not parameterized and does not report which host was considered at that time
    private val currentAuthHost = MutableStateFlow<String?>(null)

    /**
     * The process value is set before the streams are completed, so awaitFinished can resume as
     * soon as the process exists, even before output is readable.
     */
    protected fun startProcess() = synchronized(this) {
        val startedProcess = processBuilder.start().also { process.value = it }
        stdout.complete(InputStreamRepeatableFlow("${startedProcess.pid()} stdout", startedProcess.inputStream))
        stderr.complete(InputStreamRepeatableFlow("${startedProcess.pid()} stderr", startedProcess.errorStream))

        eventsJob(scope)
    }

    /**
     * True before the process is started as well as after it exits.
     */
    override val isFinished: Boolean
        get() = process.value?.isAlive != true

    /**
     * Waits first for a non-null process, then for its exit, and returns the exit code.
     */
    override suspend fun awaitFinished(): Int = process.firstNotNull().onExit().await().exitValue()

    /**
     * The whole stream is copied into stdin and then flushed, so ssh sees the data at once and not
     * only when the buffer fills.
     */
    override fun consumeInput(input: InputStream) {
        process.value?.let {
            input.transferTo(it.outputStream)
            it.outputStream.flush()
        } ?: throw IllegalStateException("Cannot write input because process is not yet started")
    }

    override fun consumeInput(array: ByteArray) {
        process.value?.let {
            it.outputStream.write(array)
            it.outputStream.flush()
        } ?: throw IllegalStateException("Cannot write input because process is not yet started")
    }

    /**
     * Closing stdin gives ssh end of input, so later writes cannot reach it.
     */
    override fun closeInput() {
        process.value?.outputStream?.close() ?: throw IllegalStateException("Cannot close input because process is not yet started")
    }

    override suspend fun getOutput(): Flow<String> = stdout.await().flow

    override suspend fun getErrorOutput(): Flow<String> = stderr.await().flow

    /**
     * Does nothing if the process was never started.
     */
    override fun close(forcefully: Boolean) {
        if (forcefully) {
            process.value?.toHandle()?.destroyForcibly()
        } else {
            process.value?.toHandle()?.destroy()
        }
    }

    /**
     * takeWhile stops before End, so the cast only ever sees Next elements.
     */
    override val events: Flow<SshEvent>
        get() = eventSharedFlow
            .takeWhile { it != EventElement.End }.map { (it as EventElement.Next).event }

    /**
     * The finally block emits End both when stderr ends normally and when collecting it throws, so
     * collectors of events are not left waiting.
     */
    private fun eventsJob(scope: CoroutineScope) {
        scope.launch {
            try {
                getErrorOutput().collect {
                    // Only the first matching branch runs, so a line that fits two patterns gives
                    // only the earlier event.
                    when {
                        AUTHENTICATION_FAILED.containsMatchIn(it) -> eventSharedFlow.emit(EventElement.Next(SshEvent.AuthenticationFailed))
                        it.contains(AUTHENTICATION_FINISHED) -> {
                            eventSharedFlow.emit(EventElement.Next(SshEvent.AuthenticationFinished))
                            // The host is cleared after success, so a later host key failure
                            // cannot name a host that is already done.
                            currentAuthHost.value = null
                        }
                        ASKPASS_REQUESTED.containsMatchIn(it) -> eventSharedFlow.emit(EventElement.Next(SshEvent.AskpassRequested))
                        it.contains(FORWARDING_PROHIBITED) -> eventSharedFlow.emit(EventElement.Next(SshError.ForwardingProhibited))
                        CONNECTION_TIMED_OUT.containsMatchIn(it) -> eventSharedFlow.emit(EventElement.Next(SshError.ConnectionTimeout))
                        AUTH_START_REGEX.find(it) != null -> {
                            // For "Authenticating to host.example:22 as 'user'", group 1 is
                            // "host.example:22" and group 2 is "user".
                            val groups = AUTH_START_REGEX.find(it)!!
                            eventSharedFlow.emit(EventElement.Next(SshEvent.AuthenticationStarted(groups.groupValues[1], groups.groupValues[2])))
                            currentAuthHost.value = groups.groupValues[1]
                        }
                        else -> {
                            val error = findError(it)
                            if (error != null) {
                                eventSharedFlow.emit(EventElement.Next(error))
                            }
                        }
                    }
                }
            } finally {
                // emit possibly detected ssh-agent conflicts and terminate the flow
                sshAgentConflict?.let {
                    eventSharedFlow.emit(EventElement.Next(it))
                }
                eventSharedFlow.emit(EventElement.End)
            }
        }
    }

    /**
     * Every pattern is checked, nulls are dropped in list order, and the first result is returned,
     * so earlier entries win when several match.
     */
    private fun findError(line: String): SshError? = listOfNotNull(
        Regex("Could not resolve hostname (.*): (.*)").find(line)?.let { SshError.UnresolvedHostname(it.groupValues[1], it.groupValues[2]) },
        SshError.AuthenticationError.takeIf { line.contains("Too many authentication failures") },
        SshError.HostUnreachable.takeIf { line.contains("Network is unreachable") },
        SshError.ConnectionRefused.takeIf { line.contains("Connection refused") },
        SshError.ConnectionRefused.takeIf {
            // A closed or reset connection is reported the same way as a refused one.
            Regex("(Connection closed by remote host|Connection to (.*) closed by remote host|Connection reset by peer)").containsMatchIn(
                line
            )
        },
        Regex("Load key \"(.*)\": bad permissions").find(line)?.let { SshError.TooWidePermissions(it.groupValues[1]) },
        SshError.AuthenticationError.takeIf { line.contains("debug1: No more authentication methods to try.") },

        // a private key is not accessible
        Regex("Identity file (.*) not accessible: (.*)").find(line)
            ?.let { // and now I know there is an error!
                SshError.InaccessibleFile("key", it.groupValues[1], it.groupValues[2])
            },
        Regex("no such identity: (.*): (.*)").find(line)
            ?.let { SshError.InaccessibleFile("key", it.groupValues[1], it.groupValues[2]) },
        Regex("Can't open user config file (.*): (.*)").find(line)
            ?.let { SshError.InaccessibleFile("config", it.groupValues[1], it.groupValues[2]) },
        Regex("Host key verification failed").find(line)?.let {
                // With no host on record, a warning is logged and the literal text "null" is used
                // as the host.
                SshError.HostKeyVerificationFailed(
                    currentAuthHost.value ?: run {
                        Logger.warn("Got Host key verification failed error but there's no authentication session present")
                        "null"
                    },
                )
            }
    ).firstOrNull()

    /**
     * This class reports no dynamic forwarding port.
     */
    override val dynamicForwardingPort: Int?
        get() = null

    companion object {

        val ASKPASS_REQUESTED = Regex("read_passphrase: requested to askpass|read_passphrase: can't open /dev/tty")

        private val AUTHENTICATION_FAILED = Regex("Permission denied|bad passphrase given, try again")
        private const val AUTHENTICATION_FINISHED = "Authenticated to"
        private const val FORWARDING_PROHIBITED = "open failed: administratively prohibited"
        private val AUTH_START_REGEX = Regex("Authenticating to (.*) as '(.*)'")
        private val CONNECTION_TIMED_OUT = Regex("ssh: connect to host (.*): Connection timed out")

    }

}
