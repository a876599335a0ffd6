/*
 * Launches the program's early entry point twice as separate JVMs. Both use the test's classpath,
 * software graphics and one temporary home, and each process's output goes to its own file. The
 * first run's progress is followed through the log file it writes under that home. The second
 * launch must hand its command line to the first, exit with code 0 and leave the first one
 * running.
 */
package com.jetbrains.toolbox.entry

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/**
 * The program as it starts: its own process, with a home of its own, on the display the
 * tests run on.
 */
class StartTest {
    @TempDir
    lateinit var home: Path

    private fun start(vararg args: String): Process {
        // Using `java.home` starts the child on the same JDK that runs the tests.
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        return ProcessBuilder(
            java, "-Duser.home=$home", "--add-opens=java.desktop/sun.awt=ALL-UNNAMED", "--add-exports=java.desktop/sun.awt=ALL-UNNAMED",
            "-cp", System.getProperty("java.class.path"), ToolboxProcessEarlyEntry::class.java.name, *args,
        ).apply {
            // `XDG_` variables are removed and `HOME` is set so the child's data, cache and log
            // paths resolve under the temporary home, where `log` and the `ipc` check look.
            environment().keys.removeIf { it.startsWith("XDG_") }
            environment()["HOME"] = home.toString()
            redirectErrorStream(true)
            // Each process writes its combined output to a file named with `nanoTime`, so the two
            // launches never share one file.
            redirectOutput(home.resolve("out-${System.nanoTime()}.txt").toFile())
        }.start()
    }

    /**
     * This reads as an empty string until the log file exists, so `awaitLog` simply keeps polling.
     */
    private val log get() = home.resolve(".local/share/JetBrains/Toolbox/logs/toolbox.latest.log").let { if (it.exists()) it.readText() else "" }

    /**
     * Polls every 250 ms for up to 120 s; on timeout the failure message includes the whole log.
     */
    private fun awaitLog(text: String) {
        val deadline = System.currentTimeMillis() + 120_000
        while (text !in log) {
            check(System.currentTimeMillis() < deadline) { "Not in the log: $text\n$log" }
            Thread.sleep(250)
        }
    }

    @Test
    fun `the first start stays as the main instance with its window, a second hands it its command line and exits with its reply`() {
        val main = start("--graphics-api", "software")
        try {
            awaitLog("Listening for incoming connections")
            awaitLog("Show window request. Window: Toolbox")

            val second = start("--minimize", "--graphics-api", "software")
            // `waitFor` returns true only if the second process exited within 120 s, and only then
            // is `exitValue` safe to read.
            assertTrue(second.waitFor(120, TimeUnit.SECONDS))
            assertEquals(0, second.exitValue())
            awaitLog("Command line from a second launch")
            assertTrue(main.isAlive)
            assertTrue(Files.exists(home.resolve(".cache/JetBrains/Toolbox/ipc")))
        } finally {
            // `destroy` sits in `finally` so the first instance never outlives a failed assertion.
            main.destroy()
            main.waitFor(30, TimeUnit.SECONDS)
        }
    }
}
