/*
 * Checks that an exception thrown in a coroutine of the app's own Koin container is submitted as a
 * crash report. A receiver started by stubs.crashreports listens on a free port and writes what it
 * receives under the temp directory. EXCEPTION_SUBMIT_URL is set to that receiver before the
 * container is built. The finally block clears the property, cancels the container's scope and
 * then closes the container.
 */
package com.jetbrains.toolbox.ea

import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.entry.ToolboxApplicationBootstrapDependencies
import com.jetbrains.toolbox.entry.createKoinWhenAgentRunning
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.Path.Companion.toOkioPath

/**
 * Crash reports through the app's own container: an exception in one of the app's coroutines
 * is sent, as automatic submission is on by default, to the crash report service's stand-in.
 */
class CrashReportTest {
    @Test
    fun `an exception in one of the app's coroutines reaches the crash report service`() {
        val dir = Files.createTempDirectory("crash")
        // Port 0 makes the OS choose a free port, and the socket closes at once so the receiver
        // can bind that port.
        val port = ServerSocket(0).use { it.localPort }
        stubs.crashreports.main(arrayOf(dir.resolve("received").toString(), port.toString()))
        System.setProperty("EXCEPTION_SUBMIT_URL", "http://127.0.0.1:$port/")
        val koin = createKoinWhenAgentRunning(CommandLine(arrayOf()), ToolboxApplicationBootstrapDependencies(dir.resolve("settings.json").toOkioPath(), FileSystem.SYSTEM))
        try {
            koin.get<ExceptionReporter>()
            koin.get<CoroutineScope>().launch { throw IllegalStateException("Hello there!") }
            val report = dir.resolve("received/1.txt")
            val deadline = System.currentTimeMillis() + 30_000
            // Checking the content as well as existence means a file that exists but has no stack
            // trace yet is still waited on, for at most 30 s.
            while (!(report.exists() && "error.stacktrace" in report.readText())) {
                check(System.currentTimeMillis() < deadline) { "No report received" }
                Thread.sleep(100)
            }
            assertTrue("error.message: Hello there!\n" in report.readText())
        } finally {
            System.clearProperty("EXCEPTION_SUBMIT_URL")
            koin.get<CoroutineScope>().cancel()
            koin.close()
        }
    }
}
