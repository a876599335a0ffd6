/*
 * Starts the desktop application process. It prepares the runtime, reads early settings to pick a
 * log level, then uses an IPC start lock to decide whether this process becomes the main instance
 * or a secondary one. A secondary forwards its command line to the main instance and exits with
 * the code it gets back; if that code is 54 and a display is present, it instead offers to
 * terminate a running agent and relaunch. The main instance runs the expiry and settings-copy
 * checks, builds the application and starts serving IPC. Messages go through tinylog once it is
 * enabled, otherwise into the bootstrap logger's buffer and straight to its output.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.CommonApplicationSetup
import com.jetbrains.toolbox.StandardPathsBase
import com.jetbrains.toolbox.defaultLogLevel
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.common.UnixDomainSocketsUtil
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.ipc.ApplicationStartLock
import com.jetbrains.toolbox.ipc.IpcInstanceFactory
import com.jetbrains.toolbox.ipc.MainInstance
import com.jetbrains.toolbox.ipc.SecondaryInstance
import com.jetbrains.toolbox.log.BootstrapLogger.LogEntry
import com.jetbrains.toolbox.platform.Platform
import com.jetbrains.toolbox.settings.SettingsStorage

import java.awt.GraphicsEnvironment
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import javax.swing.JOptionPane

import kotlin.io.deleteRecursively
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.copyToRecursively
import kotlin.jvm.optionals.getOrNull
import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.toJavaInstant

import okio.Path

import org.tinylog.Level
import org.tinylog.kotlin.Logger

/**
 * Stateless holder; the only shared state it touches is Build.agent, the JBR listener and the
 * process-wide thread defaults.
 */
object ToolboxEntry {

  @JvmStatic
  val openWindowHandler: Runnable = Runnable {
    Logger.info("Opening toolbox window from native handle...")
    JBRSetup.listener?.appReopened(null)
  }

  @JvmStatic
  fun startToolboxMain(args: Array<String>, pluginApiClassLoader: ClassLoader): Boolean? {
    try {
      // Marks this process as the app rather than the agent before any other setup step runs.
      Build.agent = false
      CommonApplicationSetup.setupSystemProperties()
      JBRSetup.setupJBR()

      val commandLine = CommandLine(args)
      val bootstrapLogger = AppBootstrapLogger(commandLine = commandLine, logsDirectory = logsDirectory)

      // Every uncaught exception is logged with an empty message; before tinylog is up, the entry
      // is both kept in messages and written immediately, so it is not lost if the process dies.
      Thread.setDefaultUncaughtExceptionHandler { _, e ->
        with(bootstrapLogger) {
          val message = ""
          if (isTinylogEnabled()) {
            if (e == null) Logger.error(message) else Logger.error(e, message)
          } else {
            messages += LogEntry(Level.ERROR, message, e)
            val stackTrace = if (e == null) "" else "\n${e.stackTraceToString()}"
            writeln(Level.ERROR, message + stackTrace)
          }
        }
      }

      // Code on this thread that loads through the context class loader now resolves against this
      // object's loader, not the launcher's.
      Thread.currentThread().contextClassLoader = ToolboxEntry::class.java.classLoader

      val bootstrapDependencies = defaultBootstrapDependencies
      // Read without corruption recovery and used only for the log level; a null level falls back
      // to the build default.
      val earlySettingsSnapshot = SettingsStorage(bootstrapDependencies.pathToSettings, bootstrapDependencies.fileSystem, bootstrapLogger).readSettings(corruptionRecovery = false)
      val logLevel = earlySettingsSnapshot.advanced.logLevel ?: Build.defaultLogLevel
      bootstrapLogger.defaultLogLevel = logLevel

      val pid = ProcessHandle.current().pid()
      val message = "pid: $pid"
      if (bootstrapLogger.isTinylogEnabled()) {
        Logger.info(message)
      } else {
        bootstrapLogger.messages += LogEntry(Level.INFO, message)
        bootstrapLogger.writeln(Level.INFO, message)
      }
      // Every process computes the socket path from the same "Toolbox" paths and the name "ipc",
      // so they all meet at one socket.
      val factory = IpcInstanceFactory(logger = bootstrapLogger, pid = pid, pathToSocket = UnixDomainSocketsUtil.getSocketPath(StandardPathsBase("Toolbox"), "ipc"))

      // A relaunch after a self-update waits for the updated process to exit first, so that it
      // takes the lock as the main instance; a process that doesn't end within 30 s is not waited
      // for any longer.
      if (commandLine.waitForPid > 0) {
        // runCatching swallows the timeout or interruption, so startup goes on either way; a PID
        // that no longer exists yields no handle and no wait.
        ProcessHandle.of(commandLine.waitForPid).ifPresent { previous ->
          runCatching { previous.onExit().get(30, TimeUnit.SECONDS) }
        }
      }

      // Blocks this thread until the lock decides the role; any failure there ends startup with
      // null.
      val instance = try {
        runBlocking {
          ApplicationStartLock.lockAndStart(logger = bootstrapLogger, instanceFactory = factory)
        }
      } catch (t: Throwable) {
        val message = "Failed to determine instance type or ensure the IPC"
        with(bootstrapLogger) {
          if (isTinylogEnabled()) {
            Logger.error(t, message)
          } else {
            messages += LogEntry(Level.ERROR, message, t)
            val stackTrace = "\n${t.stackTraceToString()}"
            writeln(Level.ERROR, message + stackTrace)
          }
        }
        return null
      }

      // A secondary never returns normally except in the agent-dialog branch; every other outcome
      // ends in exitProcess.
      if (instance is SecondaryInstance) {
        val result = try {
          runBlocking {
            factory.secondary().sendToMain(false, commandLine)
          }
        } catch (t: Throwable) {
          Logger.error(t, "Failed to send message to the main instance")
          // Exit code 52 signals that the main instance could not be reached.
          exitProcess(52)
        }

        // Code 54 opens the dialog only when a display exists; headless, the result is printed and
        // the process exits with 54.
        if (result.result == 54 && !GraphicsEnvironment.isHeadless()) {
          val agentPid = runBlocking { factory.secondary().getMainInstancePid(Level.INFO) }
          showRunningAgentWindow(commandLine, bootstrapDependencies, agentPid) {
            println(result.output)
            System.err.println(result.error)
            exitProcess(result.result)
          }
          // Returns without exiting; the dialog coroutine later ends the process through
          // quitToolboxApp.
          return false
        } else {
          println(result.output)
          System.err.println(result.error)
          exitProcess(result.result)
        }
      } else {
        // A failed require throws, which the outer catch turns into null.
        require(instance is MainInstance) { "Expected MainInstance, got ${instance::class.java.name}" }

        if (Platform.isRunningUnderEmulator())
          Logger.warn("Running under emulation")

        if (Build.isTimeBombEnabled) {
          // Disable Toolbox if it's older than this number of seconds
          val maxSecondsSinceBuild = TimeUnit.DAYS.toSeconds(30).toInt()

          // Allow overriding the number in tests
          val testMaxSecondsEnv = System.getenv("TOOLBOX_TIMEBOMB_TEST_SECONDS")?.toIntOrNull()
          // Env values are clamped to 0..2592000 (30 days in seconds): "-5" gives 0, "99999999"
          // gives 2592000, and an unparsable value uses the full 30 days.
          val timeBombDelay = testMaxSecondsEnv?.coerceAtLeast(0)?.coerceAtMost(maxSecondsSinceBuild)
              ?: maxSecondsSinceBuild

          // Exit code 911 once the current time passes the build date plus the allowed delay.
          if (Instant.now() > Build.buildDate.toJavaInstant().plus(timeBombDelay.toLong(), ChronoUnit.SECONDS)) {
            Logger.error("The build is expired. Please use newer dev build")
            exitProcess(911)
          }
        }

        // A copy failure throws before exitProcess(0) and ends up as null from the outer catch.
        if (commandLine.copySettingsToDev) {
          copySettingsFromProdToDev()
          Logger.info("Successfully copied settings to Dev folder")
          exitProcess(0)
        }

        val applicationCreationResult = try {
          createToolboxApplication(
            commandLine = commandLine,
            bootstrapDependencies = bootstrapDependencies,
            pluginApiClassLoader = pluginApiClassLoader,
          )
        } catch (t: Throwable) {
          Logger.error(t, "Failed to create services: ${t.message}")
          return null
        }

        // true means exit after init; false means keep running with IPC started.
        return when (applicationCreationResult) {
          ToolboxApplicationCreationResult.ShouldExit -> {
            Logger.info("Should exit after init")
            true
          }

          is ToolboxApplicationCreationResult.Success -> {
            Logger.info("Toolbox App initialized!")
            try {
              instance.startIpc(applicationCreationResult.toolboxApplication)
            } catch (t: Throwable) {
              Logger.error(t, "Failed to start IPC")
              return null // means failed
            }
            false
          }
        }
      }
    } catch (t: Throwable) {
      // Printed to stderr because the logger may not be configured yet at this point.
      t.printStackTrace()
      return null
    }
  }

  /**
   * Replaces the whole Dev data folder with a copy of the production one.
   */
  private fun copySettingsFromProdToDev() {
    val prodPaths = StandardPathsBase("Toolbox")
    val devPaths = StandardPathsBase("Toolbox-Dev")
    copyFileTree(prodPaths.toolboxDataLocation, devPaths.toolboxDataLocation)
  }

  /**
   * Builds a container only to get a coroutine scope and the OS integration manager, then shows
   * the dialog on Dispatchers.Default and returns at once; in this file, every path through the
   * coroutine ends with quitToolboxApp.
   */
  private fun showRunningAgentWindow(
    commandLine: CommandLine,
    bootstrapDependencies: ToolboxApplicationBootstrapDependencies,
    agentPid: Long,
    quitToolboxApp: () -> Unit
  ) {
    Logger.info("The Toolbox Agent process (PID: $agentPid) has to be terminated before launching Toolbox App")
    val container = createKoinWhenAgentRunning(
      commandLine = commandLine,
      bootstrapDependencies = bootstrapDependencies
    )

    val scope = container.scopeRegistry.rootScope.get<CoroutineScope>()
    scope.launch(Dispatchers.Default) {
      // Typed Any because the catch branch yields Unit; if quitToolboxApp returned, Unit would not
      // equal YES_OPTION and the else branch would quit again.
      val userDecision: Any = try {
        JOptionPane.showConfirmDialog(
          null,
          "The Toolbox App cannot start while the Toolbox Agent is running.\n" +
                  "To continue, the Toolbox Agent process (PID: $agentPid) has to be terminated first.\n\n" +
                  "Do you want to terminate the Toolbox Agent and restart Toolbox App?",
          "Toolbox Agent Is Already Running",
          JOptionPane.YES_NO_OPTION
        )
      } catch (c: CancellationException) {
        // Cancellation is rethrown so invokeOnCompletion sees it rather than treating it as a
        // dialog failure.
        throw c
      } catch (t: Throwable) {
        Logger.error(t, "Failed to show Toolbox Agent termination dialog")
        quitToolboxApp()
      }

      // Only an explicit Yes kills the agent; No or closing the dialog simply quits.
      if (userDecision == JOptionPane.YES_OPTION) {
        val restarted = killAgentAndRestart(agentPid) {
          // The agent process has been killed, time to launch the Toolbox App
          container.scopeRegistry.rootScope.get<OSIntegrationManager>().runToolboxApp()
          quitToolboxApp()
        }
        // Quits without relaunching when the agent could not be stopped.
        if (!restarted) quitToolboxApp()
      } else {
        quitToolboxApp()
      }
    }.invokeOnCompletion { e -> if (e is CancellationException) quitToolboxApp() }
  }

  /**
   * restartAction runs only when killAgent reports that the agent is gone.
   */
  private fun killAgentAndRestart(
    agentPid: Long,
    restartAction: () -> Unit
  ): Boolean {
    if (!killAgent(agentPid)) return false
    restartAction()
    return true
  }

  /**
   * Escalates from a normal destroy to a forced one, polling every 500 ms for up to 5 s each time;
   * for example, an agent ignoring the first request is force-killed after about 5 s. Returns
   * false only when the PID still exists after both attempts.
   */
  private fun killAgent(agentPid: Long): Boolean {
    // No handle means the PID is not visible or no longer exists; an agent that has already
    // exited by itself does not stop the restart, as with the later lookups below.
    val handle = ProcessHandle.of(agentPid).getOrNull()
    if (handle == null) {
      Logger.error("Failed to kill Toolbox Agent: couldn't get process handle of PID: $agentPid")
      return true
    }

    handle.destroy()
    // withTimeoutOrNull yields null on timeout, so comparing with true turns a timeout into false.
    val finishedNormally = runBlocking {
      withTimeoutOrNull(5.seconds) {
        while (handle.isAlive) kotlinx.coroutines.delay(500.milliseconds)
        true
      }
    } == true

    if (!finishedNormally) {
      // A fresh lookup; if the PID has vanished by now, the agent is treated as stopped.
      val secondHandle = ProcessHandle.of(agentPid).getOrNull()
      if (secondHandle == null) {
        return true
      }

      Logger.warn("Process with PID: $agentPid hasn't finished normally. Killing forcibly")
      secondHandle.destroyForcibly()
      val finished = runBlocking {
        withTimeoutOrNull(5.seconds) {
          while (secondHandle.isAlive) kotlinx.coroutines.delay(500.milliseconds)
          true
        }
      } == true
      if (!finished) {
        // A third lookup distinguishes a slow exit from a process that is really still there.
        val thirdHandle = ProcessHandle.of(agentPid).getOrNull()
        if (thirdHandle == null) {
          return true
        } else {
          Logger.warn("Process with PID: $agentPid hasn't finished forcibly. Couldn't stop Agent automatically")
          return false
        }
      }
    }

    return true
  }

  /**
   * Deletes the target first so no stale files remain; the error handler rethrows, so the first
   * copy failure aborts the whole copy.
   */
  @OptIn(ExperimentalPathApi::class)
  private fun copyFileTree(source: Path, target: Path) {
    // clear out old data
    target.toFile().deleteRecursively()
    // Symbolic links are copied as links rather than followed, and existing entries are
    // overwritten.
    source.toNioPath().copyToRecursively(target.toNioPath(), { _, _, ex -> throw ex }, followLinks = false, overwrite = true)
  }

}
