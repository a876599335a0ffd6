/*
 * Supplies the plumbing the fork code uses to wire a child's streams and consume its output.
 * setUpIORedirection decides for each stream whether output is dropped, written to a file or
 * piped. For piped streams, readThread starts a daemon thread that polls the stream while the
 * process lives, pushes bytes through a ProcessOutputDecoder into the callback, and drains the
 * rest once the process ends. safeHandler wraps those callbacks so that a failing line handler is
 * logged rather than ending the reader.
 */
package com.jetbrains.toolbox.interop.processes

import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.withProcessLoggingContext
import org.tinylog.kotlin.Logger
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

object ProcessesRunnerUtil {

  /**
   * Starts a named daemon thread and blocks until its body has begun running, so the caller
   * returns only once the reader is live; if the caller is interrupted while waiting, the new
   * thread is interrupted too.
   */
  fun thread(processName: String, threadName: String, action: () -> Unit): Thread {
    val readerStarted = Semaphore(0)
    val thread = thread(
      start = true,
      isDaemon = true,
      name = "$processName-$threadName",
    ) {
      try {
        readerStarted.release()
        withProcessLoggingContext(processName, threadName) { action() }
      } catch (t: Throwable) {
        // Interruption is an expected way to stop a reader, so it ends the thread silently, while
        // anything else is logged.
        if (t !is InterruptedException)
          Logger.error(t, "Unhandled exception in process thread $processName, $threadName. ${t.message}")
      }
    }

    try {
      readerStarted.acquire()
    } catch (e: InterruptedException) {
      Logger.warn(e, "Process $processName interrupted waiting for reader thread to start. ${e.message}")
      thread.interrupt()
    }
    return thread
  }

  fun readThread(
    charset: Charset,
    processName: String,
    threadName: String,
    process: Process,
    processStream: (Process) -> InputStream,
    callback: (String) -> Unit,
  ): Thread {
    return thread(processName, threadName) {
      // Decoded characters go to a 16K-char buffer and raw bytes to a 32K-byte buffer, both
      // allocated once and used for every read of this stream.
      val buffer = CharBuffer.allocate(16 * 1024)
      val decoder: ProcessOutputDecoder = ProcessOutputDecoder(charset, buffer, callback)
      val buff: ByteBuffer = ByteBuffer.allocate(32 * 1024)

      processStream(process).use { processStream ->
        var tooQuietHappen = 0
        try {
          while (process.isAlive && !Thread.currentThread().isInterrupted) {
            val result = processStream.readAvailableByteBuffer(buff)
            when (result) {
              ReadResult.NOT_AVAILABLE -> {
                // When no new bytes arrived, the loop counts an idle round and waits up to 100 ms
                // for the process to exit, after which the isAlive check ends the loop.
                tooQuietHappen++
                process.waitFor(100, TimeUnit.MILLISECONDS)
              }

              ReadResult.NEW_DATA_ARRIVED -> {
                tooQuietHappen = 0
                decoder.decode(buff)
              }
            }

            // if stream is not read fast enough, decoder could choke and decode process could remain stuck in the middle (forever)
            // so if stream has been idle for few iterations, force it to decode more properly (which could leave some unfinished, but better than nothing)
            if (tooQuietHappen > 5) {
              // Six consecutive empty reads, about 600 ms while the process stays alive, trigger
              // one force, and then the count starts over.
              tooQuietHappen = 0
              decoder.force()
            }
          }
          // process has finished or this thread has been interrupted, try to read everything until there is no more data
          while (true) {
            val result = processStream.readToEnd(buff)
            if (result == ReadResult.NOT_AVAILABLE) break
            decoder.decode(buff)
          }
        } finally {
          // Runs even when reading throws, so the decoder always gets its end call before the
          // stream is closed.
          decoder.end(buff)
        }
      }
    }
  }

  /**
   * Catches only Exception, so an Error still escapes and ends the reader through the catch in
   * thread.
   */
  fun safeHandler(processName: String, anotherHandler: (String) -> Unit): (String) -> Unit {
    return { lines: String ->
      try {
        anotherHandler(lines)
      } catch (e: Exception) {
        Logger.error(e, "Process `$processName`: stdout handler failed, skipping.")
      }
    }
  }

  fun setUpIORedirection(
    builder: ProcessBuilder,
    onOutput: ProcessOutputHandler,
    onError: ProcessOutputHandler
  ) {
    when (onOutput) {
      is ProcessOutputHandler.Discard -> builder.redirectOutput(ProcessBuilder.Redirect.DISCARD)
      is ProcessOutputHandler.ReadLineByLine -> builder.redirectOutput(ProcessBuilder.Redirect.PIPE)
      is ProcessOutputHandler.RedirectToFile -> builder.redirectOutput(ProcessBuilder.Redirect.to(onOutput.file.toFile()))
    }
    when (onError) {
      is ProcessOutputHandler.Discard -> builder.redirectError(ProcessBuilder.Redirect.DISCARD)
      is ProcessOutputHandler.ReadLineByLine -> builder.redirectError(ProcessBuilder.Redirect.PIPE)
      is ProcessOutputHandler.RedirectToFile -> builder.redirectError(ProcessBuilder.Redirect.to(onError.file.toFile()))
    }
    // Stdin is always piped so the fork code can close it after start.
    builder.redirectInput(ProcessBuilder.Redirect.PIPE)
    // with redirected IO, the stderr should be automatically piped to separate stream
    builder.redirectErrorStream(false)
  }
}
