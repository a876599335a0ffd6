/*
 * Runs a tool's additional install steps one after another, each with its own temp directory,
 * timestamped log directory and a read-only map of template placeholders. Every adjuster may first
 * rewrite the whole step, then rewrite each command before it runs, and finally clean up after the
 * step. Commands run synchronously through the process launcher, and their stderr is watched for a
 * missing-license message that cancels the run. A failure in a required step is rethrown, while a
 * failure in an optional step is logged and the remaining work goes on.
 */
package com.jetbrains.toolbox.tools.additionalstep

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.feed.AdditionalInstallStep
import com.jetbrains.toolbox.feed.Command
import com.jetbrains.toolbox.feed.logic.getArguments
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.logOutput
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.InstallStepAdjuster
import com.jetbrains.toolbox.tools.model.ToolInstance
import java.time.LocalDateTime
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import okio.FileSystem
import okio.Path.Companion.toPath
import java.io.File
import org.tinylog.kotlin.Logger

suspend fun applyAdditionalInstallSteps(
    adjusters: Iterable<InstallStepAdjuster>,
    steps: List<AdditionalInstallStep>,
    tool: ToolInstance,
    processLauncher: ProcessLauncher,
    fileSystem: FileSystem,
    fileUtils: FileUtils,
    intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
    previousToolInstance: ToolInstance? = null
) {
    // Each step gets its own temp directory, log directory and mappings, so nothing leaks between
    // steps.
    steps.forEach { initialStep ->
        var step = initialStep

        val temp = fileUtils.createTempDirectory("toolbox-temp")
        // The name is "update-", a date-time stamp, then the nanoTime, toolId and build number,
        // joined by hyphens. The nanoTime keeps two steps started within the same second in
        // separate directories.
        val uniqueToolSpecifiers = DateTimeFormatterBuilder()
            .appendLiteral("update-")
            .appendValue(ChronoField.YEAR, 4)
            .appendValue(ChronoField.MONTH_OF_YEAR, 2)
            .appendValue(ChronoField.DAY_OF_MONTH, 2)
            .appendLiteral('-')
            .appendValue(ChronoField.HOUR_OF_DAY, 2)
            .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
            .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
            .appendLiteral("-" + System.nanoTime())
            .appendLiteral("-" + tool.tool.toolId)
            .appendLiteral("-" + tool.tool.buildNumber.toString())
            .toFormatter().format(LocalDateTime.now())
        val logDirectory = logsDirectory.resolve(uniqueToolSpecifiers)
        fileSystem.createDirectories(logDirectory)

        Logger.info("Using $logDirectory as log directory for post install step ${step.id}")

        val templateMappings = mutableMapOf<String, String>()

        // Keys keep the leading dollar sign, because getArguments replaces them as plain
        // substrings.
        templateMappings["\$HOME"] = StandardPaths.home.toString()
        templateMappings["\$TEMP"] = temp.toString()

        // $OLD_CONFIG_DIR is present only when a previous instance is given and its directory
        // resolves. Otherwise the placeholder text stays in the arguments unchanged.
        previousToolInstance?.let {
            intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(it)?.let { oldConfigDir ->
                templateMappings["\$OLD_CONFIG_DIR"] = oldConfigDir.toString()
            }
        }
        intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(tool)?.let { newConfigDir ->
            templateMappings["\$NEW_CONFIG_DIR"] = newConfigDir.toString()
        }

        // Adjusters and executeCommand share this read-only copy, so they all see the same
        // mappings.
        val safeTemplateMappings = templateMappings.toMap()

        var preparationSuccessful = true
        // Adjusters are chained in iteration order, and each receives the step returned by the one
        // before. If one throws, the step keeps its previous value and the later adjusters still
        // run, unless the step is required.
        adjusters.forEach {
            try {
                step = it.adjustInstallStep(step, tool, temp, logDirectory, safeTemplateMappings)
            } catch (e: Exception) {
                Logger.error(e, "Failed to prepare post install step")
                preparationSuccessful = false
                if (step.required) {
                    throw e
                }
            }
        }

        try {
            if (preparationSuccessful) {
                // Commands run sequentially, and each one finishes before the next is adjusted.
                for (command in step.commands) {
                    // call all the command adjusters with the command before we execute it
                    var processedCommand = command
                    adjusters.forEach { adjuster ->
                        processedCommand = try {
                            adjuster.adjustInstallStepCommand(processedCommand, tool, temp, safeTemplateMappings)
                        } catch (e: Exception) {
                            // This rethrows if the coroutine was cancelled, so cancellation is not
                            // mistaken for an adjuster failure. Otherwise the command falls back
                            // to its value before this adjuster.
                            currentCoroutineContext().ensureActive()
                            Logger.warn(e, "$adjuster failed, skipping")
                            processedCommand
                        }
                    }
                    try {
                        executeCommand(processedCommand, tool, processLauncher, safeTemplateMappings)
                    } catch (e: Exception) {
                        // For an optional step, the loop continues with the next command.
                        Logger.info(e, "Failed to run post install step ${step.id}")
                        if (step.required) {
                            throw e
                        }
                    }
                }
            } else {
                Logger.warn("Post install step ${step.id} preparation failed, skipping")
            }
        } finally {
            // Cleanup runs whether the commands succeeded, failed or were skipped, and it receives
            // the final adjusted step.
            adjusters.forEach {
                try {
                    it.cleanupInstallStep(step, logDirectory)
                } catch (e: Exception) {
                    currentCoroutineContext().ensureActive()
                    Logger.warn(e, "$it failed, skipping")
                }
            }

            fileSystem.deleteRecursively(temp)
        }
    }
}

/**
 * runBlocking holds the caller's thread until the process ends. runInterruptible lets cancellation
 * interrupt that blocking wait.
 */
private fun executeCommand(
    command: Command,
    tool: ToolInstance,
    processLauncher: ProcessLauncher,
    mappings: Map<String, String>
) = runBlocking {
    // This scope shares runBlocking's context and Job, so onError can cancel the whole command
    // from the stderr reader.
    val commandScope = CoroutineScope(coroutineContext)
    runInterruptible(commandScope.coroutineContext) {
        val arguments = getArguments(command, mappings)
        // With no executable, the program is the first argument, searched on PATH. A missing
        // program is tolerated.
        if (command.executable.isEmpty()) {
            // For example, the arguments ["git", "status"] look for "git" in each PATH entry, use
            // the first executable match, and pass only ["status"].
            val program = arguments.firstOrNull()
            val found = program?.let { name ->
                System.getenv("PATH").orEmpty().split(File.pathSeparator).map { File(it, name) }.firstOrNull { it.canExecute() }
            }
            if (found == null) {
                Logger.warn("Skipping command: '$program' is not found on PATH")
            } else {
                processLauncher.processes.executeProcessAndWait(
                    path = found,
                    arguments = arguments.drop(1),
                    workingDir = tool.channel.installationDirectory.toFile(),
                    handleOut = ProcessOutputHandler.Discard,
                    handleErr = logOutput(ProcessOutputHandler.ReadLineByLine { onError(commandScope, it) }),
                    additionalEnvironment = command.additionalEnvironmentVariables
                )
            }
        } else {
            // A relative executable such as "bin/run.sh" resolves against the installation
            // directory. An absolute path is used as given. In both cases the process runs in the
            // installation directory.
            val executable =
                command.executable.toPath().let { if (it.isAbsolute) it else tool.channel.installationDirectory.resolve(it) }

            processLauncher.processes.executeProcessAndWait(
                path = executable.toFile(),
                arguments = arguments,
                workingDir = tool.channel.installationDirectory.toFile(),
                handleOut = ProcessOutputHandler.Discard,
                handleErr = logOutput(ProcessOutputHandler.ReadLineByLine { onError(commandScope, it) }),
                additionalEnvironment = command.additionalEnvironmentVariables
            )
        }
    }
}

// Cancels the command when the IDE reports a missing license
private fun onError(scope: CoroutineScope, message: String) {
    // Only this substring triggers cancellation. Other stderr lines have no effect here.
    if (message.contains("No valid license found")) {
        Logger.error("The IDE process has been terminated due to the absence of a valid license.")
        // Cancelling this scope cancels the enclosing runBlocking job, which interrupts the wait
        // inside runInterruptible.
        scope.cancel()
    }
}

/**
 * The command's arguments with each template key (such as `$NEW_CONFIG_DIR`) replaced by its value.
 */
private fun getArguments(command: Command, mappings: Map<String, String>): List<String> =
    command.arguments.map { argument -> mappings.entries.fold(argument) { text, (key, value) -> text.replace(key, value) } }
