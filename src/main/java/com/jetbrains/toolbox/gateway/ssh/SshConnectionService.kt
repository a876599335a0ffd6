package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

abstract class SshConnectionService {
    /**
     * Guards access to [pool]
     */
    private val mutex = Mutex()
    /**
     * One entry per environment id, each pairing the info it was built from with its connection.
     */
    private val pool = LinkedHashMap<DevEnvironmentId, Pair<SshConnectionInfo, SshConnection>>()

    /**
     * Either starts a new connection or returns the existing one, if it for the same [devEnvironmentId] and the
     * corresponding [sshConnectionInfo] is the same
     *
     * The args specify a key of the [pool] and its value. Take it into account if you're planning to change them both
     * or separately.
     *
     * @param devEnvironmentId Dev Env unique ID
     * @param sshConnectionInfo Essential data to start or validate an [SshConnection]
     * @return An [SshConnection] instance to be used to run SSH processes
     */
    suspend fun connect(
        devEnvironmentId: DevEnvironmentId,
        sshConnectionInfo: SshConnectionInfo,
    ): SshConnection {
        // getOrPut creates the connection while holding the lock, so concurrent first calls for
        // the same id share one connection. A freshly inserted pair always matches the caller's
        // info and returns below.
        val (info, connection) = mutex.withLock {
            pool.getOrPut(devEnvironmentId) {
                Pair(sshConnectionInfo, createNewSshConnection(devEnvironmentId, sshConnectionInfo))
            }
        }

        // Only the pooled info is compared; a pair whose info differs is replaced below, not
        // reused.
        if (info == sshConnectionInfo) {
            return connection
        }

        // the connection info changed: create a new connection outside the lock
        // and then replace the pooled value under the mutex
        val (newInfo, newConnection) = Pair(
            sshConnectionInfo,
            createNewSshConnection(devEnvironmentId, sshConnectionInfo)
        )
        // When several callers bring new info at once, each creates a connection and the last
        // write stays pooled.
        mutex.withLock {
            pool[devEnvironmentId] = Pair(newInfo, newConnection)
        }

        return newConnection
    }

    protected abstract suspend fun createNewSshConnection(
        devEnvironmentId: DevEnvironmentId,
        sshConnectionInfo: SshConnectionInfo
    ): SshConnection
}
