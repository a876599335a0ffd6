/*
 * Builds a new tool version by copying the installed base image into a fresh temporary directory
 * and running external patch commands on that copy. handle creates the directory, calls execute,
 * and maps success or any exception to a patching event. execute clears the target, copies the
 * base, then applies the patches in list order. Each patch command is a template filled with
 * canonical paths and run as a process. Stop words in its stdout or stderr fail the patch.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.feed.PatchFormat
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.interop.logOutput
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolPatch
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlin.reflect.KClass
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.yield
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class PatchingStateWorker(
    private val fileSystem: FileSystem,
    private val fileUtils: FileUtils,
    private val shellEnvironment: ShellEnvironment
) : ChannelStateWorker<ChannelState.Patching> {

    /**
     * Selects which stop-word list, stdout or stderr, applies to a process output stream.
     */
    private enum class StopWordsStream {
        STDOUT, STDERR
    }

    override val state: KClass<ChannelState.Patching>
        get() = ChannelState.Patching::class

    override suspend fun handle(state: ChannelState.Patching): ChannelEvent {
        // The directory name comes from the build id; it is the patch target and, on success, the
        // payload of PatchingSuccessful.
        val tmpDir = fileUtils.createTempDirectory(state.build.build.id.toString())

        try {
            // A state that is not a HoldsInstalledTool throws ClassCastException here, which the
            // catch turns into PatchingFailed.
            val baseImage = (state as ChannelState.HoldsInstalledTool).toToolInstance()

            // Apply patches (runs processes)
            execute(baseImage, state.patches, tmpDir)
        } catch (e: Exception) {
            // Don't log errors for cancelled coroutines
            currentCoroutineContext().ensureActive()

            // ensureActive rethrows cancellation first, so only real failures are logged and
            // mapped to PatchingFailed.
            Logger.error(e, "Failed to apply patch: ${e.message}")

            return ChannelEvent.PatchingFailed
        }

        return ChannelEvent.PatchingSuccessful(tmpDir)
    }

    /**
     * Applies given patches to install the new version of the IDE to the target directory.
     *
     * Patching should *not* modify the base image.
     */
    suspend fun execute(
        baseImage: ToolInstance,
        downloadedPatches: List<Pair<ToolPatch, Path>>,
        targetDirectory: Path
    ) {
        Logger.debug("Using $baseImage as base")
        val baseImagePath = baseImage.channel.installationDirectory

        // Patching in place would alter the base image, so a target equal to the installation
        // directory is rejected.
        if (baseImagePath == targetDirectory) {
            errorResult("Cannot patch into existing feed item!")
        }

        try {
            // Clearing the target first means the copy below starts from an empty directory.
            fileSystem.deleteRecursively(targetDirectory)
        } catch (t: Throwable) {
            errorResult("Failed to clean $targetDirectory: ${t.message}", t)
        }

        Logger.debug("Copying base image to $targetDirectory")
        fileSystem.copyRecursively(baseImagePath, targetDirectory)

        Logger.debug("Applying patches to $targetDirectory")
        // Patches apply in list order, each on top of the previous result, so order matters.
        for ((patch, path) in downloadedPatches) {
            applyPatch(baseImage, targetDirectory, patch, path)
        }
    }

    /**
     * Applies single patch to the given directory.
     *
     * Patch is stored to the given patch file.
     */
    private suspend fun applyPatch(baseImage: ToolInstance, directory: Path, patch: ToolPatch, patchFile: Path) {
        Logger.info("Patching $directory with $patch downloaded to $patchFile")

        // The first element of command names the executable; an empty list leaves nothing to run.
        if (patch.command.isEmpty()) {
            Logger.error("Failed to read patch command form JSON")
            errorResult("Failed to read patch command form JSON")
        }

        if (patch.type != PatchFormat.IntelliJ) {
            errorResult("Unsupported patch type: ${patch.type}")
        }

        val javaPath = try {
            resolveJavaPath(baseImage)
        } catch (t: Throwable) {
            errorResult("Java not found from $baseImage: ${t.message}", t)
        }

        // Canonical paths are absolute with symlinks resolved, so the process gets native paths
        // independent of its working directory.
        val nativePatchFilePath = fileSystem.canonicalize(patchFile).toString()
        val nativeInstallDirFilePath = fileSystem.canonicalize(directory).toString()
        val nativeJavaPath = fileSystem.canonicalize(javaPath).toString()

        // Example: ["%JAVA_PATH%", "-jar", "%PATCH_FILE%", "%INSTALL_DIRECTORY%"] becomes the Java
        // path, -jar, the patch file and the target directory. Replacement is textual, so a
        // placeholder may sit inside a longer argument.
        val patchCommand = patch.command
            .map {
                it
                    .replace("%JAVA_PATH%", nativeJavaPath)
                    .replace("%PATCH_FILE%", nativePatchFilePath)
                    .replace("%INSTALL_DIRECTORY%", nativeInstallDirFilePath)
            }

        val executableName = patchCommand.first()
        val rawExecutable = executableName.toPath()
        // The first element is used as a path if it exists, otherwise looked up as a program name
        // through the shell environment; if neither finds it, patching fails.
        val executable = rawExecutable.takeIf { fileSystem.exists(it) }
            ?: shellEnvironment.findExecutable(executableName)
            ?: errorResult("Can't find patch command $executableName")

        val args = patchCommand.drop(1)

        // yield lets a pending cancellation take effect before the process starts.
        yield()

        // Set from the output callbacks but checked only after the process ends, so a stop word
        // fails the patch without stopping the process.
        var stopWordDetected = false
        val stdoutFilter = stopWordsFilter(patch, StopWordsStream.STDOUT) { stopWordDetected = true }
        val stderrFilter = stopWordsFilter(patch, StopWordsStream.STDERR) { stopWordDetected = true }
        val errorMessagePrefix = "Failed to apply $patch"
        try {
            // The process runs in the executable's own directory, and each stream's output goes
            // through logOutput to its stop-word filter.
            Processes.executeProcessAndWait(
                executable,
                args,
                executable.parent,
                logOutput { stdoutFilter(it) },
                logOutput { stderrFilter(it) }
            )
        } catch (t: Throwable) {
            errorResult("$errorMessagePrefix: ${t.message}", t)
        }

        Logger.debug("Patch $patch application process finished")

        if (stopWordDetected) {
            errorResult("Patch process failed with a stop word")
        }

        yield()
    }

    /**
     * Gets asserts stop word for the given patch and patch stream
     */
    private fun assertStopWords(item: ToolPatch, stream: StopWordsStream): List<String> {
        // Both asserts and stopwords are optional; a missing group or list yields an empty list,
        // which disables filtering for that stream.
        val stopWordsGroup = item.asserts?.stopwords
        return when (stream) {
            StopWordsStream.STDERR -> stopWordsGroup?.stderr
            StopWordsStream.STDOUT -> stopWordsGroup?.stdout
        } ?: emptyList()
    }

    /**
     * Filter the log with Regex of given stop words and execute [stopWordDetected] if any stop word was found
     */
    private fun stopWordsFilter(
        patch: ToolPatch,
        stream: StopWordsStream,
        stopWordDetected: () -> Unit
    ): (String) -> Unit {
        val stopWords = assertStopWords(patch, stream)
        if (stopWords.isEmpty())
            return { _ -> }

        // Each stop word becomes a group joined by |, e.g. ["error", "failed"] gives
        // (error)|(failed); words act as regular expressions, not escaped literals.
        val commonRegex = buildString {
            for (i in stopWords) {
                if (isNotEmpty()) {
                    append("|")
                }
                append("($i)")
            }
        }
        Logger.debug("Expression $stream $commonRegex")

        // IGNORE_CASE lets (error) match ERROR, and containsMatchIn matches anywhere in a message.
        val expression = Regex(commonRegex, RegexOption.IGNORE_CASE)

        return { msg ->
            if (expression.containsMatchIn(msg)) {
                stopWordDetected()
                Logger.warn("Detected stop word in patcher process output: $msg")
            }
        }
    }

    /**
     * Prefers the tool's declared javaPath, resolved against the installation directory, and falls
     * back to a search when it is absent or does not exist; throws if neither gives an existing
     * file.
     */
    private fun resolveJavaPath(baseImage: ToolInstance): Path {
        baseImage.tool.javaPath?.let {
            val javaPathRaw = baseImage.channel.installationDirectory.resolve(it)
            if (fileSystem.exists(javaPathRaw)) {
                return javaPathRaw
            }
        }

        val javaPathActual = findJava(baseImage.channel.installationDirectory)
        if (javaPathActual != null && fileSystem.exists(javaPathActual)) {
            return javaPathActual
        }

        throw IllegalStateException("Patch failed. JRE not found")
    }

    private fun findJava(path: Path): Path? {
        // The lazy recursive listing stops at the first regular file with this exact name, so with
        // several matches the listing order decides.
        val name = if (OS.isWindows) "java.exe" else "java"
        return fileSystem
            .listRecursively(path)
            .filter { it.name == name && fileSystem.metadata(it).isRegularFile }
            .firstOrNull() ?: return null
    }
}
