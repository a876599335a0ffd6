/*
 * Runs an external program to completion on the calling thread. A helper thread writes a byte
 * array to stdin, and stdout or stderr get a line reader thread only when their handler is
 * ReadLineByLine. The call then waits with an optional timeout, kills the child if it is still
 * alive, and interrupts and joins every helper thread before checking the exit code. A failed
 * start or a nonzero exit goes through errorResult. The helpers at the end fill an array-backed
 * ByteBuffer up to a line break.
 */
@file:JvmName("ProcessesRunnerBlockingKt")

package com.jetbrains.toolbox.interop.processes

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.processes.ProcessesRunnerUtil.readThread
import com.jetbrains.toolbox.interop.processes.ProcessesRunnerUtil.safeHandler
import com.jetbrains.toolbox.interop.processes.ProcessesRunnerUtil.thread
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Duration
import org.tinylog.kotlin.Logger

object ProcessesRunnerBlocking {

    fun executeProcessWithInputAndWait(
        path: File, arguments: List<String>, workingDir: File?, input: ByteArray,
        additionalEnvironment: Map<String, String>, timeout: Duration,
        onOutput: ProcessOutputHandler = ProcessOutputHandler.Discard,
        onError: ProcessOutputHandler = ProcessOutputHandler.Discard,
    ) {
        // The call blocks on waitFor and join, so it is kept off the main thread.
        assertNotMainThread()
        Logger.info("Executing $path args: ${arguments.joinToString("|")}")
        val builder = ProcessBuilder()
        ProcessRunnerEnvironment.prepareUserEnvironment(builder, OS.type, additionalEnvironment)
        if (workingDir != null) {
            builder.directory(workingDir)
        }
        ProcessesRunnerUtil.setUpIORedirection(builder, onOutput, onError)
        builder.command(path.path, *arguments.toTypedArray())
        val process = kotlin.runCatching { builder.start() }
            .getOrElse { t: Throwable ->
                Logger.debug(
                    t,
                    "Process $path (args: ${arguments.joinToString("|")}) failed to start. ${t.message}"
                )
                errorResult("Failed to start process. ${t.message}", t)
            }
        // Each call gets a distinct name from the shared counter, used in logs and passed to the
        // helper threads.
        val processName = "[${path.name}]-${processCounter.andIncrement}"
        val charset = com.jetbrains.toolbox.common.platform.OS.systemCharset
        Logger.debug("Process $processName uses $charset to decode output")

        val outputThread = when (onOutput) {
            is ProcessOutputHandler.ReadLineByLine -> readThread(
                charset, processName, "stdout", process, Process::getInputStream,
                safeHandler(processName, onOutput::read)
            )

            else -> null
        }
        val errorThread = when (onError) {
            is ProcessOutputHandler.ReadLineByLine -> readThread(
                charset, processName, "stderr", process, Process::getErrorStream,
                safeHandler(processName, onError::read)
            )

            else -> null
        }
        // The input is written on its own thread and the stream is closed afterwards, so the child
        // sees end of input while this thread waits for it to exit.
        val inputThread = thread(processName, "stdin") { process.outputStream.use { it.write(input) } }

        val readerThreads = listOf(inputThread, outputThread, errorThread).mapNotNull { it }
        val exitValue = try {
            kotlin.runCatching {
                // A zero or negative timeout waits with no limit. Otherwise, for example, 5
                // seconds becomes waitFor(5000 ms), and running past the timeout is only logged.
                if (timeout <= Duration.ZERO) {
                    process.waitFor()
                } else if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
                    Logger.debug("Failed to wait for process finish")
                }
            }.onFailure { t ->
                Logger.warn(t, "Failed to wait for process to exit. ${t.message}")
            }
            // Kills a child that outlived the timeout or the failed wait, and waits for it,
            // because exitValue throws for a process that has not exited.
            if (process.isAlive) {
                process.destroyForcibly().waitFor()
            }
            process.exitValue()
        } finally {
            // All threads are interrupted before any join, so they wind down together. This runs
            // even if exitValue throws.
            for (thread in readerThreads) {
                thread.interrupt()
            }
            for (thread in readerThreads) {
                thread.join() // wait for all threads to finish
            }
        }
        Logger.debug("Process $processName exited with code: $exitValue")
        if (exitValue != 0) {
            errorResult("Process exit code: $exitValue")
        }
    }

    private val processCounter = AtomicLong(42)
}

private const val CR = '\r'.code.toByte()
private const val LF = '\n'.code.toByte()

/**
 * Read of the given stream into the given byte-buffer. It attempts the following:
 *  - method returns as soon as nothing could be read
 *  - method returns as soon as the buffer is full
 *  - method returns as soon as one of CR/LF characters are detected
 */
fun InputStream.readAvailableByteBuffer(buff: ByteBuffer) = readToEnd(buff)

/**
 * Reads into the buffer's backing array at its position and advances the position. It repeats
 * while a chunk has no CR or LF and room remains. It stops after a chunk with a line end, when the
 * buffer fills, or when read returns 0 or -1.
 */
fun InputStream.readToEnd(buff: ByteBuffer): ReadResult {
    var newBytesCount = 0
    while (true) {
        val array = buff.array()
        val offset = buff.arrayOffset() + buff.position()
        val sz = read(array, offset, buff.remaining())
        if (sz > 0) {
            newBytesCount += sz
            buff.position(buff.position() + sz)
            // Only the bytes just read are scanned: with offset 10 and sz 4, that is indices 10 to
            // 13.
            if (!array.asSequence().drop(offset).take(sz).any { it == CR || it == LF }) {
                Thread.yield()
                if (buff.hasRemaining()) {
                    continue
                }
            }
        }
        // NEW_DATA_ARRIVED means at least one byte arrived in this call, even if the stream then
        // ended. End of stream with no new bytes gives NOT_AVAILABLE.
        return if (newBytesCount > 0) ReadResult.NEW_DATA_ARRIVED else ReadResult.NOT_AVAILABLE
    }
}
