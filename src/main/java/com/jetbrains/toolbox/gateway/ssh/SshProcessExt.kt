package com.jetbrains.toolbox.gateway.ssh

import java.io.ByteArrayInputStream
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Wait for the process completion, or kill it after a timeout
 */
suspend fun SshProcess.awaitOrKill(timeout: Duration): Int {
  val code = withContext(Dispatchers.IO) {
    withTimeoutOrNull(timeout) {
      awaitFinished()
    }
  }

  if (code != null) {
    return code
  }

  // After the kill, awaitFinished runs with no timeout; the result is the killed process's exit
  // code.
  kill(true)
  return awaitFinished()
}


/**
 * Wait for the process completion, or return null after the timeout
 */
suspend fun SshProcess.await(timeout: Duration): Int? {
  return withContext(Dispatchers.IO) {
    withTimeoutOrNull(timeout) {
      awaitFinished()
    }
  }
}


fun SshProcess.println(str: String) {
  // Sends str plus '\n' to the process input as UTF-8 bytes.
  consumeInput(ByteArrayInputStream(buildString {
    append(str)
    append('\n')
  }.encodeToByteArray()))
}
