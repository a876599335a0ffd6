/*
 * Runs the main-instance side of a single-instance IPC over a Unix domain socket.
 * tryGetServerChannel binds a non-blocking server channel at the socket path, and startIpc
 * launches two coroutines on the app's root CoroutineScope. The first polls accept(), reads each
 * request until end of stream, parses it into an IpcRequest and answers healthchecks and CLI
 * requests from secondary instances. The second repeatedly connects to its own socket as a
 * SecondaryInstance to confirm that the pid answering is this process's pid, rebinding if the
 * socket file has vanished and asking ExitTrigger to exit when it cannot recover. Both loops share
 * serverSocket, which the self-check may replace, and stopRequested, which ends both.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.ToolboxApplication
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.log.BootstrapLogger
import com.jetbrains.toolbox.withAppendedLogPrefix
import java.lang.management.ManagementFactory
import java.net.BindException
import java.net.SocketException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ClosedChannelException
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.io.path.createParentDirectories
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.tinylog.Level
import org.tinylog.kotlin.Logger

/**
 * Main instance side of the IPC: accepts requests from secondary instances on a Unix domain socket
 * and periodically checks that it is still the main instance.
 */
internal class MainInstanceImpl internal constructor(
    private val logger: BootstrapLogger,
    private val pid: Long,
    serverChannel: ServerSocketChannel,
    private val socketPath: Path,
    private val socketTimeout: Duration,
    private val selfCheckInterval: Duration,
) : MainInstance {
    /**
     * Held in an AtomicReference because the self-check coroutine swaps in a rebound channel while
     * readLoop reads it on every iteration; readLoop compares references to tell a replaced socket
     * from the live one.
     */
    private val serverSocket = AtomicReference(serverChannel)
    /**
     * Set only by requestIpcStopTestOnly and polled by both loops, so a stop takes effect at the
     * next loop iteration, not in the middle of a request.
     */
    private val stopRequested = AtomicBoolean(false)
    /**
     * Numbers each accepted connection for the "I #n" log prefix.
     */
    private val incomingCount = AtomicLong(0L)
    /**
     * Numbers each outgoing self-check round for the "OS #n" log prefix.
     */
    private val outgoingSelfCheckCount = AtomicLong(0L)
    /**
     * Numbers each healthcheck that carries this process's own pid for the "IS #n" prefix, so it
     * can be matched with the corresponding "OS #n" round.
     */
    private val incomingSelfCheckCount = AtomicLong(0L)

    /**
     * True when any JVM input argument contains the JDWP agent option; in that case self-check
     * timeouts are not reported. If the check itself throws, a warning is logged and the value
     * falls back to false.
     */
    private val isDebuggerAttachAllowed: Boolean = try {
        // This is a very hacky way to detect if the agent was launched with the debugger, do we really want that?
        ManagementFactory.getRuntimeMXBean().inputArguments.any { arg ->
            arg.contains("-agentlib:jdwp")
        }.also { isAttached ->
            if (isAttached) {
                Level.INFO.writeLn("Debugger can be attached")
            } else {
                Level.INFO.writeLn("Debugger can not be attached")
            }
        }
    } catch (e: Throwable) {
        // The same logging pattern is used throughout: with tinylog enabled it logs there,
        // otherwise it both queues a LogEntry in logger.messages and writes the line directly.
        if (logger.isTinylogEnabled()) {
            Logger.warn(e, "Failed to check if debugger can be attached")
        } else {
            logger.messages.add(
                BootstrapLogger.LogEntry(
                    Level.WARN,
                    "Failed to check if debugger can be attached",
                    e
                )
            )
            logger.writeln(
                Level.WARN,
                "Failed to check if debugger can be attached" + "\n" + e)
        }
        false // something failed, but we can ignore this
    }

    fun requestIpcStopTestOnly() {
        // require throws IllegalArgumentException unless this is a snapshot build or the
        // TEAMCITY_VERSION environment variable is set.
        require(Build.isSNAPSHOT || System.getenv("TEAMCITY_VERSION") != null)
        Level.INFO.writeLn("stopping IPC")
        // Only raises the flag: readLoop closes the socket on its next pass, and the self-check
        // returns at its next stop check, which can be one selfCheckInterval later.
        stopRequested.set(true)
    }

    fun closeSocketTestOnly() {
        require(Build.isSNAPSHOT || System.getenv("TEAMCITY_VERSION") != null)
        // Closes the current channel without raising stopRequested; readLoop's accept on that same
        // channel then throws ClosedChannelException, and because the reference is unchanged it
        // calls exit.
        closeWithLoggingSafe(serverSocket.get())
    }

    /**
     * Swallows and logs any Throwable from close, so exit hooks and the loops that call it keep
     * running.
     */
    private fun closeWithLoggingSafe(channel: ServerSocketChannel) {
        try {
            Level.INFO.writeLn("Closing server socket")
            channel.close()
            Level.INFO.writeLn("Closed server socket")
        } catch (e: Throwable) {
            if (logger.isTinylogEnabled()) {
                Logger.error(e, "Failed to close server socket")
            } else {
                logger.messages.add(
                    BootstrapLogger.LogEntry(
                        Level.ERROR,
                        "Failed to close server socket",
                        e
                    )
                )
                logger.writeln(Level.ERROR, "Failed to close server socket" + "\n" + e.stackTraceToString())
            }
        }
    }

    /**
     * Gets the CoroutineScope and ExitTrigger from the Koin root scope, registers cleanup, then
     * starts both loops and returns without waiting for them. Any failure during setup is logged
     * and rethrown to the caller.
     */
    override fun startIpc(app: ToolboxApplication) {
        try {
            Level.INFO.writeLn("Launching as the main instance, pid=$pid, socketPath=$socketPath")

            val scope = app.koin.scopeRegistry.rootScope.get<CoroutineScope>()
            val exitTrigger = app.koin.scopeRegistry.rootScope.get<ExitTrigger>()
            exitTrigger.beforeExit {
                // A leftover socket file would make a later bind at the same path fail, so the
                // file is removed before exit.
                Files.deleteIfExists(socketPath)
            }
            // limitedParallelism(1) gives each loop a view of the IO dispatcher that runs at most
            // one task at a time.
            scope.launch(Dispatchers.IO.limitedParallelism(1)) {
                readLoop(app)
            }

            // start a loop that checks if socket still exists
            scope.launch(Dispatchers.IO.limitedParallelism(1)) {
                runWeAreStillMainInstanceCheck(exitTrigger)
            }
        } catch (e: Throwable) {
            if (logger.isTinylogEnabled()) {
                Logger.error(e, "Failed to start IPC")
            } else {
                logger.messages.add(
                    BootstrapLogger.LogEntry(
                        Level.ERROR,
                        "Failed to start IPC",
                        e
                    )
                )
                logger.writeln(Level.ERROR, "Failed to start IPC" + "\n" + e.stackTraceToString())
            }
            throw e
        }
    }

    /**
     * Serves one connection at a time: accept, read the whole request, reply, then half-close.
     * Errors on a single connection are logged and the loop continues; only a stop request,
     * cancellation or the loss of the current server socket ends it.
     */
    private suspend fun readLoop(app: ToolboxApplication) {
        Level.INFO.writeLn("Listening for incoming connections on $socketPath")

        // close the server socket when the app exits
        val exitTrigger = app.koin.scopeRegistry.rootScope.get<ExitTrigger>()
        exitTrigger.beforeExit {
            // The hook reads serverSocket when it runs, so it closes whichever channel is current
            // at exit time, including one rebound by the self-check.
            closeWithLoggingSafe(serverSocket.get())
        }

        // One buffer is reused for every connection and is cleared before each request and again
        // before the reply.
        val buf = ByteBuffer.allocate(IpcInstanceFactory.BUFFER_CAPACITY)
        while (true) {
            if (stopRequested.get()) {
                closeWithLoggingSafe(serverSocket.get())
                return
            }
            // Captured before accept so a ClosedChannelException can be checked against the
            // channel that is current afterwards.
            val initialSocket = serverSocket.get()
            try {
                Level.TRACE.writeLn("Checking for incoming connections")
                // the server channel is non-blocking, so accept() returns null when nobody is connecting
                initialSocket.accept().use { chan ->
                    if (chan == null) {
                        Level.TRACE.writeLn("No incoming connections")
                        delay(100.milliseconds)
                        return@use
                    }

                    chan.configureBlocking(false)
                    withAppendedLogPrefix("I #${incomingCount.incrementAndGet()}") {
                        Level.TRACE.writeLn("Handling connection")
                        try {
                            buf.clear()
                            handleOnce(buf, chan, app)
                        } finally {
                            Level.TRACE.writeLn("Shutting down output")
                            // Runs in finally, so the client receives end of stream even when
                            // handling threw or sent no reply.
                            chan.shutdownOutput()
                        }
                    }
                }
            } catch (e: SocketException) {
                if (logger.isTinylogEnabled()) {
                    Logger.warn(e, "Connection was most likely reset from the client side, skipping")
                } else {
                    logger.messages.add(
                        BootstrapLogger.LogEntry(
                            Level.WARN,
                            "Connection was most likely reset from the client side, skipping",
                            e
                        )
                    )
                    logger.writeln(
                        Level.WARN,
                        "Connection was most likely reset from the client side, skipping" + "\n" + e
                    )
                }
            } catch (e: ClosedChannelException) {
                // If the failed channel is still the current one, the main socket is gone and the
                // instance exits. If the self-check has already swapped in a rebound channel,
                // listening continues on that channel.
                if (initialSocket == serverSocket.get()) {
                    exitTrigger.exit("Channel is closed, stopping the instance")
                }
                Level.INFO.writeLn("Original socket has closed, but we have a new one, continuing to listen")
            } catch (e: CancellationException) {
                // The app's scope is ending: stop listening instead of retrying at once.
                throw e
            } catch (e: Throwable) {
                // Any other failure affects only this connection; it is logged and the next accept
                // proceeds.
                if (logger.isTinylogEnabled()) {
                    Logger.error(e, "Failed to handle incoming connection")
                } else {
                    logger.messages.add(
                        BootstrapLogger.LogEntry(
                            Level.ERROR,
                            "Failed to handle incoming connection",
                            e
                        )
                    )
                    logger.writeln(
                        Level.ERROR,
                        "Failed to handle incoming connection" + "\n" + e.stackTraceToString())
                }
                // keep listening
            }
        }
    }

    /**
     * Reads the whole request until EOF within socketTimeout, parses it, and writes at most one
     * reply into the same buffer. A parse error or an unexpected message type ends handling with
     * no reply.
     */
    private suspend fun handleOnce(
        buf: ByteBuffer,
        chan: SocketChannel,
        app: ToolboxApplication
    ) {
        val fullMessage = readUntilEof(chan, buf, socketTimeout) { msg -> Level.TRACE.writeLn(msg) }
        // Cleared so the reply is written from position 0 instead of after the request bytes.
        buf.clear()

        val parsedMessage = try {
            IpcRequest.parseMessage(fullMessage)
        } catch (e: IpcRequestParseException) {
            if (logger.isTinylogEnabled()) {
                Logger.warn(e.message)
            } else {
                logger.messages.add(BootstrapLogger.LogEntry(Level.WARN, e.message, null))
                logger.writeln(Level.WARN, e.message)
            }
            return // skip this request
        }

        // requests from secondary instances are logged at INFO, self-checks at TRACE
        val isSecondary = parsedMessage.pid != pid
        val logLevel = if (isSecondary) {
            Level.INFO.writeLn("Handling message from the secondary instance, pid: ${parsedMessage.pid}")
            Level.INFO
        } else {
            Level.TRACE
        }
        when (parsedMessage) {
            is IpcRequest.HealthcheckRequest -> {
                logLevel.writeLn(
                    "healthcheck request, pid: ${parsedMessage.pid}" + if (isSecondary) "" else " (SELF)"
                )

                // make a response back
                suspend fun reply() {
                    // The reply carries this instance's pid; the self-check compares that pid with
                    // its own to decide whether this process is still the main instance.
                    val response = parsedMessage.getResponse(pid)
                    buf.put(response.message.encodeToByteArray())
                    // flip sets the limit to the bytes just written and the position to 0, so
                    // writeOnce sends only the response.
                    buf.flip()
                    writeOnce(chan, buf) { msg -> logLevel.writeLn(msg) }
                }

                if (isSecondary) {
                    reply()
                } else { // self-check
                    withAppendedLogPrefix("IS #${incomingSelfCheckCount.incrementAndGet()}") {
                        reply()
                    }
                }
            }

            is IpcRequest.SecondaryCliRequest -> {
                Level.INFO.writeLn("secondary instance CLI request, pid: ${parsedMessage.pid}")

                // The secondary's agent flag and arguments are passed to the application, and the
                // message of its response becomes the reply.
                val response =
                    app.handleMessageFromSecondInstance(parsedMessage.isAgent, parsedMessage.args.toTypedArray())

                val message = response.message
                // ByteBuffer.put throws BufferOverflowException when the encoded reply exceeds
                // BUFFER_CAPACITY; readLoop's generic catch logs that as a failed connection.
                buf.put(message.encodeToByteArray())
                if (logger.isTinylogEnabled()) {
                    // Logs the reply and its length in characters at WARN.
                    Logger.warn("'${message}' '" + message.length)
                } else {
                    logger.messages.add(BootstrapLogger.LogEntry(Level.WARN, "'${message}' '" + message.length, null))
                    logger.writeln(Level.WARN, "'${message}' '" + message.length)
                }
                buf.flip()
                writeOnce(chan, buf) { msg -> logLevel.writeLn(msg) }
            }

            is IpcRequest.HealthcheckResponse -> {
                // A response type arriving as a request gets no reply; the client sees only end of
                // stream from shutdownOutput.
                if (logger.isTinylogEnabled()) {
                    Logger.warn("unexpected request message, bluurredMessage=${parsedMessage.blurredMessage}")
                } else {
                    logger.messages.add(
                        BootstrapLogger.LogEntry(
                            Level.WARN,
                            "unexpected request message, bluurredMessage=${parsedMessage.blurredMessage}",
                            null)
                    )
                    logger.writeln(
                        Level.WARN,
                        "unexpected request message, bluurredMessage=${parsedMessage.blurredMessage}")
                }
                return // skip this request
            }
        }
        // Completion is logged only for other processes; self-checks would otherwise fill the INFO
        // log on every interval.
        if (isSecondary) {
            Level.INFO.writeLn("Handled connection from the secondary instance, pid: ${parsedMessage.pid}")
            Level.TRACE.writeLn("blurredMessage=${parsedMessage.blurredMessage}")
        }
    }

    /**
     * The first check runs immediately, and each later one follows a delay of selfCheckInterval.
     * Exceptions are logged and the loop retries, while Errors, failed rebinding and a different
     * pid trigger exit.
     */
    private suspend fun runWeAreStillMainInstanceCheck(exitTrigger: ExitTrigger) {
        Level.INFO.writeLn(
            "Running self-check routine, will ${if (isDebuggerAttachAllowed) "not " else ""}exit on failure"
        )

        var previousException: Exception? = null // to separate between subsequent identical errors
        var shouldDelay = false
        while (true) {
            // The delay comes at the top of the loop, so after a round the stop flag is checked
            // only once the interval has passed.
            if (shouldDelay) {
                delay(selfCheckInterval)
                shouldDelay = false
            }

            if (stopRequested.get()) {
                Level.INFO.writeLn("Self-check stop was requested, stopping it")
                return
            }

            // If the socket file was deleted, secondaries can no longer reach this instance. It
            // rebinds at the same path, swaps in the new channel and closes the old one.
            // readLoop's accept on the old channel then throws ClosedChannelException, and because
            // the references now differ it keeps listening on the new channel.
            if (!Files.exists(socketPath)) {
                if (logger.isTinylogEnabled()) {
                    Logger.warn("$socketPath: no longer exists, trying to become main instance again")
                } else {
                    logger.messages.add(
                        BootstrapLogger.LogEntry(
                            Level.WARN,
                            "$socketPath: no longer exists, trying to become main instance again",
                            null)
                    )
                    logger.writeln(
                        Level.WARN,
                        "$socketPath: no longer exists, trying to become main instance again")
                }
                val reboundChannel = tryGetServerChannel(logger, socketPath)
                if (reboundChannel == null) {
                    exitTrigger.exit("Failed to rebind as main instance, exiting")
                }
                val old = serverSocket.getAndSet(reboundChannel)
                closeWithLoggingSafe(old)
            }

            // socketPath exist, check if it really works
            withAppendedLogPrefix("OS #${outgoingSelfCheckCount.incrementAndGet()}") {
                try {
                    // Connects as a client with this process's pid; handleOnce here treats that as
                    // a self-check and answers with the same pid. Another pid coming back means
                    // some other process now answers on the socket.
                    val secondary = SecondaryInstance(logger, pid, socketPath, socketTimeout)
                    val mainInstancePid = secondary.getMainInstancePid(Level.TRACE)
                    if (mainInstancePid != pid) {
                        val errorMessage = "Main instance pid changed to $mainInstancePid, that should not happen"
                        if (logger.isTinylogEnabled()) {
                            Logger.error(errorMessage)
                        } else {
                            logger.messages.add(BootstrapLogger.LogEntry(Level.ERROR, errorMessage, null))
                            logger.writeln(Level.ERROR, errorMessage)
                        }
                        exitTrigger.exit(errorMessage)
                    }
                    previousException = null // reset the exception tracker
                    Level.TRACE.writeLn("Self-check passed")
                } catch (e: Throwable) {
                    // A Throwable that is not an Exception, such as an Error, causes exit even
                    // when a debugger may be attached.
                    if (e !is Exception) {
                        if (logger.isTinylogEnabled()) {
                            Logger.error(e, "Unrecoverable self-check failure, exiting")
                        } else {
                            logger.messages.add(
                                BootstrapLogger.LogEntry(
                                    Level.ERROR,
                                    "Unrecoverable self-check failure, exiting", e
                                )
                            )
                            logger.writeln(
                                Level.ERROR,
                                "Unrecoverable self-check failure, exiting" + "\n" + e.stackTraceToString())
                        }
                        exitTrigger.exit("Main instance self-check failed")
                    }

                    // timeouts are not reported when a debugger may be attached
                    val isReal = !isDebuggerAttachAllowed || e !is IpcTimeoutException
                    if (isReal) {
                        // Failures are compared by class only. Two IpcTimeoutExceptions in a row
                        // log a WARN and then a TRACE, and a passing check resets the tracker, so
                        // the next failure logs a WARN again.
                        if (e.javaClass == previousException?.javaClass) {
                            Level.TRACE.writeLn("Repeated self-check failure ${e.javaClass.canonicalName}/${e.message}")
                        } else {
                            if (logger.isTinylogEnabled()) {
                                Logger.warn(e, "Self-check failed")
                            } else {
                                logger.messages.add(
                                    BootstrapLogger.LogEntry(
                                        Level.WARN,
                                        "Self-check failed", e
                                    )
                                )
                                logger.writeln(Level.WARN, "Self-check failed" + "\n" + e)
                            }
                        }
                    }
                    previousException = e
                }
                if (stopRequested.get()) {
                    // Only leaves the lambda; shouldDelay is still set, and the loop returns at
                    // its stop check after the next delay.
                    return@withAppendedLogPrefix
                }
            }
            shouldDelay = true
        }
    }

    // INFO is logged as INFO, any other level as TRACE
    private inline fun Level.writeLn(message: String) {
        when (this) {
            Level.TRACE -> {
                if (logger.isTraceEnabled()) {
                    if (logger.isTinylogEnabled()) {
                        Logger.trace(message)
                    } else {
                        logger.messages.add(BootstrapLogger.LogEntry(Level.TRACE, message))
                        logger.writeln(Level.TRACE, message)
                    }
                }
            }

            Level.INFO -> {
                if (logger.isTinylogEnabled()) {
                    Logger.info(message)
                } else {
                    logger.messages.add(BootstrapLogger.LogEntry(Level.INFO, message))
                    logger.writeln(Level.INFO, message)
                }
            }

            else -> {
                if (logger.isTraceEnabled()) {
                    if (logger.isTinylogEnabled()) {
                        Logger.trace(message)
                    } else {
                        logger.messages.add(BootstrapLogger.LogEntry(Level.TRACE, message))
                        logger.writeln(Level.TRACE, message)
                    }
                }
            }
        }
    }

    /**
     * Holds binding, so it can run before any instance exists, and the self-check reuses it to
     * rebind.
     */
    companion object {
        /**
         * Binds a non-blocking server channel to [socketPath].
         *
         * @returns the bound server socket channel, or `null` if the address is already in use or binding failed
         * @throws IpcUdsNotSupportedException when Unix domain sockets are not supported by the JVM
         */
        fun tryGetServerChannel(
            logger: BootstrapLogger,
            socketPath: Path
        ): ServerSocketChannel? {

            // Opening a channel with an UnsupportedOperationException becomes
            // IpcUdsNotSupportedException, which is rethrown. A BindException is logged at INFO as
            // "already in use" and returns null. Any other failure is logged at WARN and also
            // returns null.
            try {
                if (logger.isTinylogEnabled()) {
                    Logger.info("$socketPath: binding")
                } else {
                    logger.messages.add(BootstrapLogger.LogEntry(Level.INFO, "$socketPath: binding"))
                    logger.writeln(Level.INFO, "$socketPath: binding")
                }
                @Suppress("BlockingMethodInNonBlockingContext")
                val ssc = try {
                    ServerSocketChannel.open(StandardProtocolFamily.UNIX)
                } catch (e: UnsupportedOperationException) {
                    throw IpcUdsNotSupportedException(e)
                }
                // Must be non-blocking: readLoop relies on accept() returning null when nobody is
                // connecting, so it can poll the stop flag.
                ssc.configureBlocking(false)
                // Parent directories are created first so that bind does not fail on a missing
                // directory.
                socketPath.createParentDirectories()
                ssc.bind(UnixDomainSocketAddress.of(socketPath))
                if (logger.isTinylogEnabled()) {
                    Logger.info("$socketPath: bound")
                } else {
                    logger.messages.add(BootstrapLogger.LogEntry(Level.INFO, "$socketPath: bound"))
                    logger.writeln(Level.INFO, "$socketPath: bound")
                }
                if (OS.isLinux) {
                    val permissions600 = setOf(
                        PosixFilePermission.OWNER_READ,
                        PosixFilePermission.OWNER_WRITE,
                    )
                    // On Linux, the socket file is limited to owner read and write after bind,
                    // which created it.
                    Files.setPosixFilePermissions(socketPath, permissions600)
                }
                return ssc
            } catch (e: Throwable) {
                // Rethrown so callers can tell that Unix domain sockets are unsupported from an
                // address that is merely taken, which returns null.
                if (e is IpcUdsNotSupportedException) throw e
                if (e is BindException) {
                    val message = "$socketPath: already in use (${e.message})"
                    if (logger.isTinylogEnabled()) {
                        Logger.info(message)
                    } else {
                        logger.messages.add(BootstrapLogger.LogEntry(Level.INFO, message))
                        logger.writeln(Level.INFO, message)
                    }
                } else {
                    if (logger.isTinylogEnabled()) {
                        Logger.warn(e, "$socketPath: unexpected error during binding")
                    } else {
                        logger.messages.add(
                            BootstrapLogger.LogEntry(
                                Level.WARN,
                                "$socketPath: unexpected error during binding", e
                            )
                        )
                        logger.writeln(
                            Level.WARN,
                            "$socketPath: unexpected error during binding" + "\n" + e)
                    }
                }
                return null
            }
        }
    }
}
