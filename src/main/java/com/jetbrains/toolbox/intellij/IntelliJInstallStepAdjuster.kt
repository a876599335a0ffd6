package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.AdditionalInstallStep
import com.jetbrains.toolbox.feed.Command
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.applyVmOptions
import com.jetbrains.toolbox.intellij.vmoptions.generateVmOptionsName
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.tools.model.InstallStepAdjuster
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import org.tinylog.kotlin.Logger
import kotlin.io.use

class IntelliJInstallStepAdjuster(
    private val vmOptionsManager: VmOptionsManager,
    private val fileSystem: FileSystem
) : InstallStepAdjuster {

    /**
     * Windows uses IDEA64_VM_OPTIONS and other systems use IDEA_VM_OPTIONS, so the lookup and the
     * override below both follow the host OS.
     */
    private val env_idea_vmoptions_file = "IDEA" + (if (OS.isWindows) "64" else "") + "_VM_OPTIONS"

    override suspend fun adjustInstallStep(
        step: AdditionalInstallStep,
        toolInstance: ToolInstance,
        tempDir: Path,
        logsDir: Path,
        mappings: Map<String, String>
    ): AdditionalInstallStep {
        // Steps without IntelliJ options pass through unchanged.
        val intellij = step.intellijOptions ?: return step

        val envAndPath = AdditionalInstallStepEnv(step).withVmoptionsPath(
            fileSystem,
            tempDir,
            toolInstance.vmoptionsPath
        )

        // The file is edited even without extra content, because the log path always has to be
        // set.
        vmOptionsManager.edit(envAndPath.second) {
            setSystemProperty("idea.log.path", logsDir.toString())
            with(intellij.additionalVmoptionsContent(mappings).orEmpty()) {
                if (isNotEmpty()) applyVmOptions(getOptions(this@with))
            }
            // This runs last, so any -agentlib option is removed, whether it came from the channel
            // file or from the additional content.
            removeOptionsByPrefix("-agentlib")
        }

        return envAndPath.first
    }

    override suspend fun adjustInstallStepCommand(
        command: Command,
        toolInstance: ToolInstance,
        tempDir: Path,
        mappings: Map<String, String>
    ): Command {
        val intellijOptions = command.intellijOptions ?: return command

        // Without additional content the command is returned unchanged, with no temp file and no
        // environment change.
        val vmoptionsContent = intellijOptions.additionalVmoptionsContent(mappings) ?: return command


        val envAndPath = CommandEnv(command).withVmoptionsPath(
            fileSystem,
            tempDir,
            toolInstance.vmoptionsPath
        )

        vmOptionsManager.edit(envAndPath.second) {
            if (vmoptionsContent.isNotEmpty()) {
                applyVmOptions(getOptions(vmoptionsContent))
            }
            removeOptionsByPrefix("-agentlib")
        }

        return envAndPath.first
    }

    /**
     * Blank lines are dropped and the rest are trimmed, so "  -Xmx2g \n\n-Dfoo=1" gives ["-Xmx2g",
     * "-Dfoo=1"].
     */
    private fun getOptions(vmoptionsContent: String): List<String> {
        return vmoptionsContent.lines().filter { !it.isBlank() }.map { it.trim() }
    }

    /**
     * Logs idea.log contents at debug level.
     */
    override fun cleanupInstallStep(
        step: AdditionalInstallStep,
        logsDir: Path
    ) {
        val logFile = logsDir.resolve("idea.log")

        Logger.info("${logFile.name} contents (logged in the debug level):")

        // A missing log only produces the start and end markers.
        if (fileSystem.exists(logFile)) {
            val stepName = step.id

            fileSystem.source(logFile).buffer().use { bufferedSource ->
                var line = bufferedSource.readUtf8Line()
                while (line != null) {
                    // The step id prefix keeps lines from different steps apart in a shared log.
                    Logger.debug("$stepName idea.log: ${line.trim()}")
                    line = bufferedSource.readUtf8Line()
                }
            }
        }

        Logger.info("${logFile.name} end contents")
    }

    /**
     * This class helps us perform a common function over [AdditionalInstallStep] and [Command] without duplication.
     * It abstracts away accessing/modifying the [EnvPropertiesAccessWrapper.additionalEnvironmentVariables].
     */
    interface EnvPropertiesAccessWrapper<Wrapped , This : EnvPropertiesAccessWrapper<Wrapped, This>> {
        val additionalEnvironmentVariables: Map<String, String>

        val vmoptionsEnvironmentVariable: String?

        operator fun plus(env: Pair<String, String>): This

        /**
         * Returns the wrapped value together with all the variables added through plus.
         */
        fun flush(): Wrapped
    }


    /**
     * The plus function copies the wrapped step instead of mutating it. Only the instance returned
     * by the last plus carries every added variable.
     */
    @JvmInline
    value class AdditionalInstallStepEnv(private val step: AdditionalInstallStep) :
        EnvPropertiesAccessWrapper<AdditionalInstallStep, AdditionalInstallStepEnv> {

        override val additionalEnvironmentVariables: Map<String, String> get() = step.additionalEnvironmentVariables
        override val vmoptionsEnvironmentVariable: String? get() = step.intellijOptions?.vmoptionsEnvironmentVariable
        override fun plus(env: Pair<String, String>): AdditionalInstallStepEnv = AdditionalInstallStepEnv(
            step.copy(additionalEnvironmentVariables = step.additionalEnvironmentVariables + env)
        )

        override fun flush(): AdditionalInstallStep {
            return step
        }
    }


    @JvmInline
    value class CommandEnv(private val command: Command) :
        EnvPropertiesAccessWrapper<Command, CommandEnv> {

        override val additionalEnvironmentVariables: Map<String, String> get() = command.additionalEnvironmentVariables
        override val vmoptionsEnvironmentVariable: String? get() = command.intellijOptions?.vmoptionsEnvironmentVariable
        override fun plus(env: Pair<String, String>): CommandEnv = CommandEnv(
            command.copy(additionalEnvironmentVariables = command.additionalEnvironmentVariables + env)
        )

        override fun flush(): Command {
            return command
        }
    }

    /**
     * Gets the path of vmoptions file to be modified by a plugin that wants to adjust the installation.
     *
     * If the environment already names a vmoptions file through [env_idea_vmoptions_file], that file is used as is.
     * Otherwise the contents of [channelVmOptionsPath] (if it exists) are copied into a temp file under [tempDir],
     * and the vmoptions environment variables are set to this path.
     *
     * @param fileSystem the filesystem to use
     * @param tempDir the temporary directory for the installation to store the temporary vmoptions file
     * @param channelVmOptionsPath the path of the installed IDE's vmoptions file, or `null` if there is none
     *
     * @return a pair of the flushed wrapped value and the path of the vmoptions file to be used by the caller.
     */
    private suspend fun <Wrapped, Wrapper : EnvPropertiesAccessWrapper<Wrapped, Wrapper>> Wrapper.withVmoptionsPath(
        fileSystem: FileSystem,
        tempDir: Path,
        channelVmOptionsPath: Path?
    ): Pair<Wrapped, Path> {
        // In this case the step's own vmoptions variable is left untouched and nothing is copied.
        additionalEnvironmentVariables[env_idea_vmoptions_file]?.let {
            // The environment already points to a vmoptions file, use it directly
            return Pair(flush(), it.toPath())
        }

        // Otherwise copy the channel's vmoptions into a temporary file
        val tempVmoptionsPath = tempDir.resolve(generateVmOptionsName("temp"))

        // When there is no channel file, or it does not exist, nothing is copied here and the temp
        // file gets only what the caller writes into it.
        channelVmOptionsPath?.let {
            if (fileSystem.exists(channelVmOptionsPath)) {
                val vmOptionsProvider = vmOptionsManager.createProvider(channelVmOptionsPath)
                vmOptionsManager.edit(tempVmoptionsPath) {
                    applyVmOptions(vmOptionsProvider.options)
                }
            }
        }
        // Points the step's own vmoptions variable (if any) and the IDEA variable at the temp
        // file. If both names are equal, the second entry overwrites the first with the same
        // value.
        return Pair(
            listOf(vmoptionsEnvironmentVariable, env_idea_vmoptions_file)
                .filterNotNull()
                .fold(this) { acc, it ->
                    acc + Pair(it, tempVmoptionsPath.toString())
                }
                .flush(),
            tempVmoptionsPath
        )
    }
}
