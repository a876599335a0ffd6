/*
 * Validates an SSH client by running it with -V, waiting up to five seconds, and classifying its
 * trimmed stderr text. The whole stderr becomes the version string. Start failures, timeouts,
 * nonzero exits, unrecognised output and other exceptions all return Failure.
 */
package com.jetbrains.toolbox.openssh

import com.jetbrains.toolbox.openssh.SshExecutableValidator.Result
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import org.tinylog.kotlin.Logger

class SshExecutableValidatorImpl : SshExecutableValidator {
  override fun validate(executable: String): Result {
    Logger.debug("Testing OpenSSH client in path: $executable")
    return try {
      val proc = try {
        ProcessBuilder(executable, "-V").start()
      }
      catch (e: IOException) {
        Logger.debug("Starting $executable failed: ${e.message}")
        return Result.Failure
      }

      val completed = try {
        proc.onExit().get(5, TimeUnit.SECONDS)
      }
      catch (e: TimeoutException) {
        // Kills the process and closes its streams, then rethrows so the outer catch logs the
        // timeout and returns Failure.
        proc.destroyForcibly()
        proc.outputStream.close()
        proc.inputStream.close()
        proc.errorStream.close()
        throw e
      }
      if (completed.exitValue() != 0) return Result.Failure
      val err = String(completed.errorStream.readAllBytes()).trim()
      val out = String(completed.inputStream.readAllBytes()).trim()
      Logger.debug("STDERR: $err")
      Logger.debug("STDOUT: $out")

      return when {
        // This check must come before the generic one, because this text also contains OpenSSH.
        err.contains("OpenSSH_for_Windows") -> Result.Success(SshExecutableType.OPENSSH_WINDOWS, err)
        err.contains("OpenSSH") -> Result.Success(SshExecutableType.OPENSSH, err)
        else -> Result.Failure
      }
    }
    catch (e: Exception) {
      Logger.debug(e, "Testing $executable failed")
      Result.Failure
    }
  }
}
