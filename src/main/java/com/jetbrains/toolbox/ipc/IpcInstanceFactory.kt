/*
 * Creates the IPC endpoints that communicate over a Unix domain socket at one path. secondary()
 * simply wraps the path as a client. main() makes up to ten attempts to bind a server channel on
 * that path. When binding fails, it probes the socket: a reply with a pid means a main instance is
 * alive, while ConnectException means the socket file is stale, so it is deleted and the bind is
 * retried. If UDS is unsupported, a no-op main instance is returned instead.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.AppFlavor
import com.jetbrains.toolbox.common.UnixDomainSocketsUtil
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.log.BootstrapLogger
import java.net.ConnectException
import java.nio.file.Files
import org.tinylog.Level
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

internal class IpcInstanceFactory(
    private val logger: BootstrapLogger,
    private val pid: Long,
    pathToSocket: okio.Path,
    private val socketTimeout: Duration = 5.seconds,
) {
    private val socketPath = pathToSocket.toNioPath()

    /**
     * The path is checked at construction, so no instance is ever built with an over-long socket
     * path.
     */
    init {
        if (!UnixDomainSocketsUtil.isValidPath(pathToSocket)) {
            logger.startLoggingWithTinyLog(AppFlavor.SecondaryInstance)
            // Logging is already started, so this always throws IllegalArgumentException with the
            // message below.
            require(false) {
                "Unix domain socket path is too long: ${socketPath.toAbsolutePath()}"
            }
        }
    }

    fun secondary(): SecondaryInstance {
        return SecondaryInstance(logger, pid, socketPath, socketTimeout)
    }

    suspend fun main(
        selfCheckInterval: Duration = 10.seconds,
    ): MainInstance {
        logger.info("pid: $pid")

        // Each attempt returns, throws, or deletes the socket file and loops again. After ten such
        // rounds, the error at the end is raised.
        val attemptCount = 10
        (1..attemptCount).forEach {
            // Try bind main instance socket or exchange healthcheck message with the main instance.
            val serverChannel = try {
                MainInstanceImpl.tryGetServerChannel(logger, socketPath)
            } catch (e: IpcUdsNotSupportedException) {
                logger.warn(e, "UDS is not supported on this platform, will use a no-op main instance. No external messages will be received.")
                return MainInstanceNoOpFake(logger)
            }

            // A null channel means the bind did not succeed, which leads to the liveness probe in
            // the else branch.
            if (serverChannel != null) {
                logger.info("Instance type: main")
                logger.info("Acquired server channel")
                return MainInstanceImpl(logger, pid, serverChannel, socketPath, socketTimeout, selfCheckInterval)
            } else {
                try {
                    logger.info("checking if the main instance is alive")
                    val alreadyPid = SecondaryInstance(logger, pid, socketPath, socketTimeout)
                        .getMainInstancePid(Level.TRACE) // ConnectException if cannot connect
                    // On Windows, ApplicationStartLock catches this exception and falls back to a
                    // secondary instance. Elsewhere, error() throws an IllegalStateException that
                    // propagates.
                    if (OS.isWindows) {
                        throw IpcMainInstanceIsAlreadyRunningException(alreadyPid)
                    } else {
                        error("main instance is alive (pid=$alreadyPid), cannot bind twice")
                    }
                } catch (ce: ConnectException) {
                    // Nobody answers on the socket: treat it as stale, remove it and retry
                }
                // This is reached only after a ConnectException, because both other branches
                // throw. Deleting the stale file frees the path for the next bind attempt.
                Files.deleteIfExists(socketPath)
            }
        }
        error("failed to bind or exchange healthcheck message with the main instance in $attemptCount attempts")
    }

    companion object {
        internal const val BUFFER_CAPACITY: Int = 16384
    }
}
