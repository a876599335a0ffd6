package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure
import java.io.InputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * A started ssh process of a connection, with the SSH failures its output reported so far.
 */
interface SshProcess {
  val isAlive: Boolean

  suspend fun awaitFinished(): Int

  fun consumeInput(input: InputStream)

  fun consumeInput(array: ByteArray)

  fun closeInput()

  suspend fun getOutput(): Flow<String>

  suspend fun getErrorOutput(): Flow<String>

  fun kill(forcefully: Boolean)

  /**
   * The local port of the SOCKS proxy that `-D` opened, or null without one.
   */
  val dynamicForwardingPort: Int?

  val sshFailures: StateFlow<Set<SshValidationFailure>>
}
