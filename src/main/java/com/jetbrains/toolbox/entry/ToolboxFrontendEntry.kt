/*
 * Starts a frontend process that connects over a Unix-domain socket, builds a kRPC client on it,
 * and blocks until its startup job completes. `main` stamps the start time and calls
 * `startToolboxMain`, which configures properties and logging, installs a process-wide exception
 * handler, opens the socket and starts the transport. A job in a shared supervisor scope then
 * turns the remote settings and theme flows into state, sets the log level, builds the Koin
 * application and launches window and transport monitors.
 * `ToolboxProcessEarlyEntry.earliestTimestamp` and `startupTimeReported` are shared between `main`
 * and the first-window callback to log startup time once.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.rhizomedb.dbJson
import com.jetbrains.toolbox.AppFlavor
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.CommonApplicationSetup
import com.jetbrains.toolbox.defaultLogLevel
import com.jetbrains.toolbox.frontend.FrontendConstants
import com.jetbrains.toolbox.frontend.SocketKrpcTransport
import com.jetbrains.toolbox.frontend.ToolboxFrontendCommonRpcs
import com.jetbrains.toolbox.log.BootstrapLogger
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.platform.Platform
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.ui.frontend.FrontendWindowWorker
import java.net.StandardProtocolFamily
import java.nio.channels.SocketChannel
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.JvmStatic
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.stateIn
import kotlinx.rpc.withService
import kotlinx.rpc.krpc.client.KrpcClient
import kotlinx.rpc.krpc.rpcClientConfig
import kotlinx.rpc.krpc.serialization.json.json
import org.koin.core.KoinApplication
import org.koin.dsl.module
import org.koin.core.qualifier.named
import org.tinylog.Level
import org.tinylog.kotlin.Logger

object ToolboxFrontendEntry {
    /** The frontend process's start: it ends when its connection to the main instance does. */
    @JvmStatic
    fun main(args: Array<String>) {
        // Taken before any setup, so the duration logged when the first window composes covers
        // everything `startToolboxMain` does.
        ToolboxProcessEarlyEntry.earliestTimestamp = System.nanoTime()
        // A null result, meaning a Throwable was caught, exits with status 1; false exits with 0.
        exitProcess(if (startToolboxMain(args, null) == null) 1 else 0)
    }

    /**
     * Runs the main Toolbox application.
     *
     * @return null on failure and false otherwise.
     */
    @JvmStatic
    fun startToolboxMain(args: Array<String>, pluginApiClassLoader: ClassLoader?): Boolean? {
        // Any Throwable from setup, connecting or waiting is printed to stderr and reported as
        // null rather than propagated.
        try {
            Build.agent = false
            CommonApplicationSetup.setupSystemProperties()
            JBRSetup.setupJBR()

            val commandLine = CommandLine(args)

            val bootstrapLogger = AppBootstrapLogger(commandLine, logsDirectory)
            bootstrapLogger.configureTinyLog(AppFlavor.Frontend)

            // Once tinylog is enabled, errors go to it; before that, each error is both buffered
            // in `bootstrapLogger.messages` and written directly, so crashes during early startup
            // still leave a record.
            val uncaughtExceptionHandler: Thread.UncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, throwable ->
                if (bootstrapLogger.isTinylogEnabled()) {
                    if (throwable != null) {
                        Logger.error(throwable, "")
                    } else {
                        Logger.error("")
                    }
                } else {
                    bootstrapLogger.messages.add(BootstrapLogger.LogEntry(Level.ERROR, "", throwable))
                    bootstrapLogger.writeln(Level.ERROR, buildString {
                        append("")
                        if (throwable != null) {
                            append("\n"); append(throwable.stackTraceToString())
                        }
                    })
                }
            }

            // Installed before the socket and coroutines exist, so uncaught failures on threads
            // started afterwards go through this handler.
            Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler)

            Thread.currentThread().contextClassLoader = ToolboxFrontendEntry::class.java.classLoader

            val socketAddress = FrontendConstants.socketAddress
            // `connect` blocks on the socket address; if it throws, the catch below turns that
            // into a null result.
            val channel = SocketChannel.open(StandardProtocolFamily.UNIX)
            channel.connect(socketAddress)

            // The SupervisorJob keeps one failing child coroutine from cancelling its siblings or
            // the whole scope.
            val applicationCoroutineContext = SupervisorJob().plus(Dispatchers.IO) +
                    CoroutineName("Global Toolbox Context")
            val applicationCoroutineScope = CoroutineScope(applicationCoroutineContext)


            // RPC payloads are encoded as JSON with the `dbJson` configuration.
            val krpcConfig = rpcClientConfig {
                serialization {
                    json(dbJson)
                }
            }

            val transport = SocketKrpcTransport(applicationCoroutineScope, channel, "Backend")
            val client = FrontendRpcClient(krpcConfig, transport)
            transport.start()


            val commonService: ToolboxFrontendCommonRpcs = client.withService<ToolboxFrontendCommonRpcs>()

            // All remaining startup runs inside this job; the calling thread only waits for it
            // below.
            val job = applicationCoroutineScope.launch {
                // `stateIn` with a scope suspends until the first value arrives, so
                // `settingsFlow.value` below already holds the first settings; both flows stay
                // collected while the application scope lives.
                val settingsFlow = commonService.getSettingsFlow().stateIn(applicationCoroutineScope)
                val themeFlow = commonService.getDarkThemeFlow().stateIn(applicationCoroutineScope)

                val earlySettingsSnapshot = settingsFlow.value
                // When settings carry no `logLevel`, for example a null `advanced.logLevel`,
                // `Build.defaultLogLevel` is used.
                val initialLogLevel = earlySettingsSnapshot.advanced.logLevel ?: Build.defaultLogLevel
                bootstrapLogger.defaultLogLevel = initialLogLevel
                val pid = ProcessHandle.current().pid()
                val message = "pid: $pid"
                // This uses the same split as the exception handler: tinylog if enabled, otherwise
                // buffered and written directly.
                if (bootstrapLogger.isTinylogEnabled()) {
                    Logger.info(message)
                } else {
                    bootstrapLogger.messages.add(BootstrapLogger.LogEntry(Level.INFO, message))
                    bootstrapLogger.writeln(Level.INFO, message)
                }

                if (Platform.isRunningUnderEmulator()) Logger.warn("Running under emulation")

                val dumbSettingsManager = FrontendSettingsManager(settingsFlow)
                val dumbThemeManager = FrontendThemeManager(themeFlow)

                // With `createdAtStart = false`, definitions are built on first request; the "raw"
                // qualifier means the later unqualified `get<CoroutineScope>()` does not resolve
                // to these.
                val moduleDef = module(createdAtStart = false) {
                    single<CoroutineContext>(named("raw")) { applicationCoroutineContext }
                    single<CoroutineScope>(named("raw")) { applicationCoroutineScope }
                    single<SettingsManager>() { dumbSettingsManager }
                    single<ThemeManager>() { dumbThemeManager }
                    single<KrpcClient>() { client }
                }

                val app: KoinApplication = createToolboxApplication(commandLine, client, listOf(moduleDef))
                val windowWorkerScope = app.koin.scopeRegistry.rootScope
                val windowWorker: FrontendWindowWorker = windowWorkerScope.get<FrontendWindowWorker>()
                // The flag check makes only the first callback log; for example, an
                // `earliestTimestamp` of 1_000_000_000 ns and a `nanoTime` of 1_750_000_000 ns
                // logs 750.0 ms.
                windowWorker.firstWindowComposedCallback = {
                    if (!ToolboxProcessEarlyEntry.startupTimeReported) {
                        ToolboxProcessEarlyEntry.startupTimeReported = true

                        val nanosPassed = System.nanoTime() - ToolboxProcessEarlyEntry.earliestTimestamp

                        Logger.info("Compose window is shown after ${nanosPassed / 1e6} ms")
                    }
                }

                val app2Scope = app.koin.scopeRegistry.rootScope
                // The window monitor runs in the unqualified `CoroutineScope` resolved from Koin,
                // while the transport monitor runs in the client's own scope.
                app2Scope.get<CoroutineScope>().launch { monitorWindowWorker(windowWorker) }
                client.launch { monitorTransport(transport, app.koin) }
            }

            // This blocks the calling thread until `waitForJob` returns, after which false is
            // returned.
            runBlocking {
                waitForJob(job)
            }
            return false
        } catch (t: Throwable) {
            t.printStackTrace()
            return null
        }
    }

    @JvmStatic
    val openWindowHandler = Runnable {
        Logger.info("Opening toolbox window from native handle...")
        JBRSetup.listener?.appReopened(null)
    }
}
