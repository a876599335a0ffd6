/*
 * Contract for an ssh process: start it, feed or close stdin, stream stdout, stderr and events as
 * flows, await the exit code, or close it.
 */
package com.jetbrains.toolbox.openssh

import java.io.InputStream

import kotlinx.coroutines.flow.Flow

interface OpenSshProcess {
  val id: String
  val command: Array<String>
  suspend fun start()
  val isFinished: Boolean
  suspend fun awaitFinished(): Int
  fun consumeInput(input: InputStream)
  fun consumeInput(bytes: ByteArray)
  fun closeInput()
  suspend fun getOutput(): Flow<String>
  suspend fun getErrorOutput(): Flow<String>
  val events: Flow<SshEvent>
  fun close(force: Boolean)
  val dynamicForwardingPort: Int?
}
