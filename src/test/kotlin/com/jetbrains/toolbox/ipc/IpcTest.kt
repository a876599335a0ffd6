/*
 * Checks the single-instance lock and IPC between app starts. The first process to take the lock
 * becomes a MainInstance that serves requests. A later start becomes a SecondaryInstance that
 * forwards its command line and reads the main instance's reply. lockAndStart points user.home at
 * a temporary folder so the lock and socket stay inside the test, and the main instance must call
 * startIpc before a second start can reach it. A separate test round-trips an empty argument list
 * through the request message format.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.AppFlavor
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.CommandLineResult
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.ExitTriggerImpl
import com.jetbrains.toolbox.ToolboxApplication
import com.jetbrains.toolbox.log.BootstrapLogger
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import org.junit.jupiter.api.io.TempDir
import org.koin.core.Koin
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.tinylog.Level
import org.tinylog.writers.Writer

class IpcTest {
    @TempDir
    lateinit var home: Path

    /**
     * The logger gets no writers and reports a console path, so taking the lock leaves no log
     * files behind.
     */
    private val logger = object : BootstrapLogger(CommandLine(arrayOf("--disable-stdio-logging"))) {
        override fun getExpectedWriters(): List<Class<out Writer>> = emptyList()
        override fun configureTinyLog(appFlavor: AppFlavor): okio.Path = "console".toPath()
    }

    /** Takes the lock as the process with [pid] would; the lock is keyed by the home folder. */
    private fun lockAndStart(pid: Long): IpcStartResult {
        // user.home is a JVM-wide property, so it is restored in finally; other tests then see the
        // real home even when taking the lock throws.
        val savedHome = System.getProperty("user.home")
        System.setProperty("user.home", home.toString())
        try {
            // The socket path sits in the temporary home, and the pid is passed in so that one JVM
            // can act as two processes.
            val factory = IpcInstanceFactory(logger = logger, pid = pid, pathToSocket = home.resolve("ipc").toOkioPath())
            return runBlocking { ApplicationStartLock.lockAndStart(logger = logger, instanceFactory = factory) }
        } finally {
            System.setProperty("user.home", savedHome)
        }
    }

    @Test
    fun `the first start becomes main, a second forwards its command line and gets the reply`() {
        val mainPid = ProcessHandle.current().pid()
        val main = assertIs<MainInstance>(lockAndStart(mainPid))

        // SupervisorJob keeps one failed child from cancelling the rest. The scope is registered
        // in koin, where get() can resolve it for ExitTriggerImpl.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val received = mutableListOf<List<String>>()
        val app = object : ToolboxApplication {
            override val koin: Koin = koinApplication {
                modules(module {
                    single { scope }
                    single<ExitTrigger> { ExitTriggerImpl(get()) }
                })
            }.koin

            override fun handleMessageFromSecondInstance(errorOutput: Boolean, arguments: Array<out String>): CommandLineResult {
                received += arguments.toList()
                // Returns exit code 7 and the argument count, so the assertion below shows the
                // secondary received exactly what this handler built.
                return CommandLineResult(7, "handled ${arguments.size}", "")
            }
        }
        try {
            main.startIpc(app)

            // mainPid + 1 stands for a different process; the lock is already held, so this start
            // becomes secondary.
            val secondary = assertIs<SecondaryInstance>(lockAndStart(mainPid + 1))
            val reply = runBlocking { secondary.sendToMain(false, CommandLine(arrayOf("--minimize", "jetbrains://toolbox/internal/enable"))) }

            assertEquals(CommandLineResult(7, "handled 2", ""), reply)
            assertEquals(listOf(listOf("--minimize", "jetbrains://toolbox/internal/enable")), received)
            // The health check answers with the main instance's pid.
            assertEquals(mainPid, runBlocking { secondary.getMainInstancePid(Level.INFO) })
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun `a second start without arguments forwards none`() {
        // The request is turned into its message and parsed back, and it must still be a
        // SecondaryCliRequest with no arguments.
        val parsed = IpcRequest.parseMessage(IpcRequest.SecondaryCliRequest(false, emptyList(), 42).message)
        assertEquals(0, assertIs<IpcRequest.SecondaryCliRequest>(parsed).args.size)
    }
}
